/*
 * Builds a snapshot of the serving cellular connection while the object is constructed. It gets
 * the telephony manager, works out the network type and operator name, reads MCC/MNC and cell
 * details, and copies them into public fields. Multi-SIM devices below API 24 take a separate
 * lookup path. Each field starts at a default (-16384, "[]", or an UNKNOWN or NOT_PERFORMED code),
 * so an early return or a caught exception leaves the fields not yet reached at those defaults.
 * Most lookups are delegated to ConnectionInformation2 and PrefsStore.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.ConnectionType;
import com.tutelatechnologies.sdk.framework.CellConnectionStatus;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.MobileDataState;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NrBearerStatus;
import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.SimProfile;
import com.tutelatechnologies.sdk.framework.PreferredNetworkMode;

import java.util.List;

@SuppressLint("MissingPermission")
public class CellConnectionInfo extends ConnectionInformation {
    /**
     * -16384, as a number or as text, is the value each field keeps until the constructor assigns
     * it.
     */
    public String networkOperatorName = "-16384";
    public long cellId = -16384;
    public int lac = -16384;
    public String mcc = "-16384";
    public String mnc = "-16384";
    public int signalStrength = -16384;
    public int technology = NetworkType.UNKNOWN.getId();
    public int dataState = -16384;
    public int voiceState = -16384;
    public int rssi = -16384;
    public int ecio = -16384;
    public int rscp = -16384;
    public RadioTechnology radioTechnology = RadioTechnology.UNKNOWN;
    public String simMcc = "-16384";
    public String simMnc = "-16384";
    public String neighbourCells = "[]";
    public String cellList = "[]";
    public String simInfo = "[]";
    public int servicePermission = MobileDataState.NOT_PERFORMED.getCode();
    public String serviceDetail = "[]";
    public int dataBearer = CellConnectionStatus.NOT_PERFORMED.getCode();
    public int pingState = NrBearerStatus.NOT_PERFORMED.getCode();
    public int throughputState = PreferredNetworkMode.NOT_PERFORMED.getCode();

    /**
     * super runs before any telephony work, so the base part is set even when this constructor
     * returns early.
     */
    public CellConnectionInfo(Context context, long timestamp, ConnectionType previousType) {
        super(timestamp, previousType, false);
        TelephonyManager telephonyManager;
        try {
            // A null or failing telephony manager ends construction with every cell field at its
            // default, and nothing is logged on this path.
            telephonyManager = SignalMonitor.getInstance().getTelephonyManager();
            if (telephonyManager == null) {
                return;
            }
        } catch (TelephonyManagerException ex2) {
            return;
        }
        int networkTypeId;
        try {
            // Location permission gates per-cell data: without it, the cell-info list and the NR
            // resolver stay null and are passed to getCellSettings as null.
            final boolean allowCellInfo = a1_2.hasLocationPermission(context, true);
            int simCount = PrefsStore.getSimCount(context);
            boolean hasMultipleSims = simCount > 1;
            String[] mccMnc;
            SimProfile simProfile = null;
            // On multi-SIM devices below API 24, the active SIM profile comes from preferences.
            // The subtype of an active mobile NetworkInfo is preferred; when no mobile network is
            // active or the subtype is 0, the dual-SIM lookup supplies the type.
            if (hasMultipleSims && Build.VERSION.SDK_INT < 24) {
                simProfile = PrefsStore.getActivePhoneProperty(context);
                networkTypeId = 0;
                this.networkOperatorName = ConnectionInformation2.getNetworkOperatorName(context, telephonyManager, simProfile);
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Returning here leaves every cell field at its default, although
                // networkOperatorName has already been assigned.
                if (connectivityManager == null) {
                    return;
                }
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkTypeId = info.getSubtype();
                }
                if (networkTypeId == 0) {
                    networkTypeId = ConnectionInformation2.getDualSimNetworkType(telephonyManager, simProfile);
                }
            } else {
                networkTypeId = ConnectionInformation2.getNetworkType(context, telephonyManager);
                this.networkOperatorName = ConnectionInformation2.getOperatorName(telephonyManager);
            }
            NetworkType nType = NetworkType.fromCode(networkTypeId);
            // mccMnc is read at [0] and [1] below, so getNetworkMccMnc must return at least two
            // entries.
            mccMnc = ConnectionInformation2.getNetworkMccMnc(telephonyManager, allowCellInfo, nType, hasMultipleSims, hasMultipleSims ? PrefsStore.getActivePhoneProperty(context) : null);
            List<CellInfo> info1 = null;
            NrStateResolver nrState = null;
            if (allowCellInfo) {
                info1 = ConnectionInformation2.getCellInfos(context, telephonyManager);
                nrState = ConnectionInformation2.getNrStateResolver(context);
            }
            // Single-SIM devices use slot 0 and pass a SIM count of 1; multi-SIM devices pass the
            // active profile's slot index and the stored SIM count.
            int slotForCellular = 0;
            if (hasMultipleSims) {
                slotForCellular = PrefsStore.getActivePhoneProperty(context).slotIndex;
            }
            CellSettings cellDetails = ConnectionInformation2.getCellSettings(info1, telephonyManager, nrState, allowCellInfo, mccMnc[0], mccMnc[1], NetworkType.fromCode(networkTypeId), slotForCellular, hasMultipleSims ? PrefsStore.getSimCount(context) : 1);
            // CellSettings members are copied into fields with different names, for example pci
            // into signalStrength, bandwidth into rssi and arfcn into dataState, so read each
            // field by the member that feeds it.
            this.cellId = cellDetails.cellId;
            this.lac = cellDetails.lac;
            this.signalStrength = cellDetails.pci;
            this.ecio = cellDetails.psc;
            this.rscp = cellDetails.cpid;
            this.rssi = cellDetails.bandwidth;
            this.dataState = cellDetails.arfcn;
            this.voiceState = cellDetails.bsic;
            this.mcc = cellDetails.mcc;
            this.mnc = cellDetails.mnc;
            this.radioTechnology = cellDetails.generation;
            this.simMcc = cellDetails.simMcc;
            this.simMnc = cellDetails.simMnc;
            this.neighbourCells = cellDetails.bands;
            this.cellList = cellDetails.additionalPlmns;
            this.simInfo = ConnectionInformation2.getEquivalentHomePlmns(context);
            // Depends on radioTechnology, so it must stay after that field is assigned from
            // cellDetails.
            this.technology = ConnectionInformation2.resolveNetworkType(this.radioTechnology, NetworkType.fromCode(networkTypeId).getId());
            this.servicePermission = ConnectionInformation2.getMobileDataAllowed(context, telephonyManager);
            // Disabled reasons are looked up only when mobile data reports NOT_ALLOWED; otherwise
            // serviceDetail keeps "[]".
            if (this.servicePermission == MobileDataState.NOT_ALLOWED.getCode()) {
                this.serviceDetail = ConnectionInformation2.getMobileDataDisabledReasons(context, telephonyManager);
            }
            this.dataBearer = cellDetails.connectionStatus;
            this.throughputState = ConnectionInformation2.getPreferredNetworkMode(context);
            this.pingState = cellDetails.nrBearerStatus;
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnection_Cell_Info", "Could not retrieve cell info when creating TUCell_Connection_Info object", e);
        }
    }
}
