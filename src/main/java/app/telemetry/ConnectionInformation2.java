/*
 * Reads cellular, Wi-Fi and connectivity state from Android platform services and turns it into
 * the SDK's record types, replacing readings that are unavailable or out of range with fixed codes
 * such as -32768. A typical mobile pass gets the cell list from getCellInfos, resolves the serving
 * cell with getCellSettings, which fills a CellSettings through the apply*Identity helpers, and
 * then calls getSignalMeasurement. That method goes through the single- or dual-SIM path into
 * populateSignalStrength and the populate*Signal helpers, then range-checks the results.
 * getCellRecords separately turns the visible cells into at most ten CellRecord entries, and
 * isConnectionUnchanged reruns the serving-cell pipeline to compare it with values from an earlier
 * report. Every method is static and the class has no fields; shared state is read from SdkState,
 * PrefsStore and SignalMonitor, and many branches depend on Build.VERSION.SDK_INT.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ClosedSubscriberGroupInfo;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;


import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.b_2;
import com.tutelatechnologies.sdk.framework.DataDisabledReason;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.AppState;
import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.l1_2;
import com.tutelatechnologies.sdk.framework.ConnectionType;
import com.tutelatechnologies.sdk.framework.MeteredState;
import com.tutelatechnologies.sdk.framework.NrBearerStatus;
import com.tutelatechnologies.sdk.framework.SimProfile;
import com.tutelatechnologies.sdk.framework.PreferredNetworkMode;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.MobileDataState;
import com.tutelatechnologies.sdk.framework.DataRoamingState;
import com.tutelatechnologies.sdk.framework.CellConnectionStatus;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectionInformation2 {

    /**
     * Reads an int getter by name through reflection. With ssObject null, the getter is looked up
     * on SignalStrength and invoked on signalStrength. Otherwise ssObject must be a
     * CellSignalStrengthLte, or a CellSignalStrengthTdscdma on Q or later, and any other type
     * yields -32768 at once. The first public method with that name is invoked with no arguments.
     * For example, getSignalParam(ss, null, "getLteRsrp") returns -98 when the platform reports
     * -98. A missing method, a non-Integer result or any failure during invocation is logged and
     * gives -32768.
     */
    public static int getSignalParam(SignalStrength signalStrength, Object ssObject, String methodName) {
        int invalidValue = -32768;
        try {
            Method[] ssMethods;
            // When both arguments are null, control goes to the else branch and returns -32768 at
            // its first check, so no reflection is attempted.
            if (ssObject == null && signalStrength != null) {
                ssMethods = SignalStrength.class.getMethods();
            } else {
                if (ssObject == null) {
                    b_2 constants = l1_2.a;
                    return -32768;
                }
                if (ssObject instanceof CellSignalStrengthLte) {
                    ssMethods = CellSignalStrengthLte.class.getMethods();
                } else {
                    // CellSignalStrengthTdscdma exists only from Q. On older levels, or for an
                    // object that is neither LTE nor TD-SCDMA, no lookup happens.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !(ssObject instanceof CellSignalStrengthTdscdma)) {
                        b_2 constants = l1_2.a;
                        return -32768;
                    }
                    ssMethods = CellSignalStrengthTdscdma.class.getMethods();
                }
            }

            int ssMethodsNum = ssMethods.length;
            // getMethods includes inherited public methods, so names declared on
            // CellSignalStrength, such as getLevel, are found too. The scan stops at the first
            // name match even if that method needs arguments; in that case invoke throws and the
            // catch returns -32768.
            for (int i = 0; i < ssMethodsNum; i++) {
                Method method = ssMethods[i];
                if (method.getName().equals(methodName)) {
                    b_2 constants = l1_2.a;
                    int ssValue;
                    if (ssObject == null && signalStrength != null) {
                        // The result is cast to Integer and unboxed, so a null or non-Integer
                        // return throws and ends in the logged -32768 path.
                        ssValue = (Integer) method.invoke(signalStrength);
                    } else if (ssObject != null) {
                        ssValue = (Integer) method.invoke(ssObject);
                    } else {
                        ssValue = -32768;
                    }
                    // Example: a reading of 268435455 or 2147483647 becomes -32768, while -110 is
                    // returned unchanged.
                    return ssValue != Integer.MAX_VALUE && ssValue != 268435455 ? ssValue : invalidValue;
                }
            }
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Get Cell Signal failed: " + e.getMessage(), e);
        }
        b_2 constants = l1_2.a;
        return -32768;
    }

    /**
     * Counts the supplied cells. The result is -16384 when hasPhoneState is false and -32768 when
     * the list is null; a list of three cells gives 3. The permission test comes first, so a null
     * list without permission still gives -16384. An exception from size() is logged and leaves
     * -32768.
     */
    public static int getCellInfoCount(List<CellInfo> cellInfos, boolean hasPhoneState) {
        b_2 constants = l1_2.a;
        if (!hasPhoneState) {
            return -16384;
        }
        int count = -32768;
        if (cellInfos != null) {
            try {
                count = cellInfos.size();
            } catch (Exception e) {
                b_2 constants2 = l1_2.a;
                LogRegistry.dispatch(LogLevel.ERROR.level, "TUConnectionInformation", "Ex retrieving cell info", e);
            }
        }
        return count;
    }

    /**
     * Copies an LTE cell identity into settings: the TAC goes into the LAC field, the CI into the
     * cell id and the PCI is copied as is. From P (above O_MR1), MCC and MNC are taken as strings
     * and the bandwidth is added. From N (above M) the EARFCN is added, and from R (above Q) the
     * band list and additional PLMNs. Below P, the integer MCC and MNC are written as decimal
     * text. Fields not touched here, such as PSC, CPID or BSIC, keep whatever settings already
     * held, and generation is set to _4G last.
     */
    public static void applyLteIdentity(CellSettings settings, CellIdentityLte lteCellIdentity) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt > Build.VERSION_CODES.O_MR1) {
            settings.setMcc(lteCellIdentity.getMccString());
            settings.setMnc(lteCellIdentity.getMncString());
        } else {
            settings.setMcc(String.valueOf(lteCellIdentity.getMcc()));
            settings.setMnc(String.valueOf(lteCellIdentity.getMnc()));
        }

        settings.setLac(lteCellIdentity.getTac());
        settings.setCellId(lteCellIdentity.getCi());
        settings.setPci(lteCellIdentity.getPci());
        if (sdkInt > Build.VERSION_CODES.O_MR1) {
            settings.bandwidth = a1_2.readingOrInvalid(lteCellIdentity.getBandwidth());
        }
        if (sdkInt > Build.VERSION_CODES.M) {
            settings.setArfcn(lteCellIdentity.getEarfcn());
        }
        if (sdkInt > Build.VERSION_CODES.Q) {
            settings.bands = a1_2.formatIntArray(lteCellIdentity.getBands());
            settings.setAdditionalPlmns(lteCellIdentity.getAdditionalPlmns());
        }
        settings.generation = RadioTechnology._4G;
    }

    /**
     * Fills settings from a WCDMA identity in the same pattern as the LTE helper, using LAC, CID
     * and PSC. The PCI, which CellIdentityWcdma does not provide, is set to the fixed -16384. The
     * UARFCN is read from N (above M) and additional PLMNs from R (above Q). MCC and MNC follow
     * the same split at P between string and integer getters, and generation becomes _3G.
     */
    @SuppressLint("NewApi")
    public static void applyWcdmaIdentity(CellSettings settings, CellIdentityWcdma wcdmaCellIdentity) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt > Build.VERSION_CODES.O_MR1) {
            settings.setMcc(wcdmaCellIdentity.getMccString());
            settings.setMnc(wcdmaCellIdentity.getMncString());
        } else {
            settings.setMcc(String.valueOf(wcdmaCellIdentity.getMcc()));
            settings.setMnc(String.valueOf(wcdmaCellIdentity.getMnc()));
        }

        settings.setLac(wcdmaCellIdentity.getLac());
        settings.setCellId(wcdmaCellIdentity.getCid());
        settings.setPsc(wcdmaCellIdentity.getPsc());
        b_2 constants = l1_2.a;
        settings.setPci(-16384);
        if (sdkInt > Build.VERSION_CODES.M) {
            settings.setArfcn(wcdmaCellIdentity.getUarfcn());
        }
        if (sdkInt > Build.VERSION_CODES.Q) {
            settings.setAdditionalPlmns(wcdmaCellIdentity.getAdditionalPlmns());
        }
        settings.generation = RadioTechnology._3G;
    }

    /**
     * Same pattern for GSM: LAC and CID are copied, PCI is fixed at -16384 and generation becomes
     * _2G. From N (above M), ARFCN and BSIC are read. A BSIC outside 0..63 is stored as -32768, so
     * a reading of 64 or of Integer.MAX_VALUE both end as -32768. On older levels settings.bsic is
     * not written at all.
     */
    public static void applyGsmIdentity(CellSettings settings, CellIdentityGsm gsmCellIdentity) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt > Build.VERSION_CODES.O_MR1) {
            settings.setMcc(gsmCellIdentity.getMccString());
            settings.setMnc(gsmCellIdentity.getMncString());
        } else {
            settings.setMcc(String.valueOf(gsmCellIdentity.getMcc()));
            settings.setMnc(String.valueOf(gsmCellIdentity.getMnc()));
        }
        settings.setLac(gsmCellIdentity.getLac());
        settings.setCellId(gsmCellIdentity.getCid());
        b_2 constants = l1_2.a;
        settings.setPci(-16384);
        if (sdkInt > Build.VERSION_CODES.M) {
            settings.setArfcn(gsmCellIdentity.getArfcn());
            int bsic = gsmCellIdentity.getBsic();
            settings.bsic = ((bsic < 0) || (bsic > 63)) ? -32768 : bsic;
        }
        if (sdkInt > Build.VERSION_CODES.Q) {
            settings.setAdditionalPlmns(gsmCellIdentity.getAdditionalPlmns());
        }
        settings.generation = RadioTechnology._2G;
    }

    /**
     * Maps a CDMA identity onto the shared fields. The MCC becomes the fixed text -16384 because
     * the identity has no country code. The system id goes into MNC, the network id into LAC and
     * the base station id into the cell id. No API-level checks are made and PCI is fixed at
     * -16384. getNetworkMccMnc reports a CDMA MCC with the same text, and getCellSettings uses
     * that text to force the CDMA generation.
     */
    public static void applyCdmaIdentity(CellSettings settings, CellIdentityCdma cdmaCellIdentity) {
        b_2 constants = l1_2.a;
        settings.setMcc("-16384");
        settings.setMnc(String.valueOf(cdmaCellIdentity.getSystemId()));
        settings.setLac(cdmaCellIdentity.getNetworkId());
        settings.setCellId(cdmaCellIdentity.getBasestationId());
        settings.setPci(-16384);
        settings.generation = RadioTechnology.CDMA;
    }

    /**
     * Reads a TD-SCDMA identity, a type that exists only from Q; every caller shown here reaches
     * it only on Q or later. The string MCC and MNC are used directly, and LAC and CID are copied.
     * A CPID outside 0..127 is stored as -32768, so 130 becomes -32768. The UARFCN is always
     * stored, additional PLMNs only from R, and PCI, PSC and BSIC are left as they were.
     */
    @SuppressLint("NewApi")
    public static void applyTdscdmaIdentity(CellSettings settings, CellIdentityTdscdma tdscdmaCellIdentity) {
        settings.setMcc(tdscdmaCellIdentity.getMccString());
        settings.setMnc(tdscdmaCellIdentity.getMncString());
        settings.setLac(tdscdmaCellIdentity.getLac());
        settings.setCellId(tdscdmaCellIdentity.getCid());
        int cpid = tdscdmaCellIdentity.getCpid();
        if (!((cpid >= 0) && (cpid <= 127))) {
            b_2 constants = l1_2.a;
            cpid = -32768;
        }
        settings.cpid = cpid;
        settings.setArfcn(tdscdmaCellIdentity.getUarfcn());
        settings.generation = RadioTechnology.TD_SCDMA;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            settings.setAdditionalPlmns(tdscdmaCellIdentity.getAdditionalPlmns());
        }
    }

    /**
     * Copies an NR identity (TAC as LAC, NCI as cell id, PCI, NR-ARFCN) and then works out
     * settings.nrBearerStatus. The status is first read by reflection from
     * nrStateResolver.dataSpecificInfo and, if that yields nothing, parsed from that object's
     * toString text. A raw value of 0 maps to NONE, 1 to FREQUENCY_RANGE_1, 2 to FREQUENCY_RANGE_2
     * and anything else to UNKNOWN. A null resolver, a missing dataSpecificInfo or method list, or
     * failure of both methods gives ERROR. Bands and additional PLMNs are added from R, and
     * generation is _5G.
     */
    @SuppressLint("NewApi")
    public static void applyNrIdentity(CellSettings settings, CellIdentityNr cellIdentity, NrStateResolver nrStateResolver) {
        settings.setMcc(cellIdentity.getMccString());
        settings.setMnc(cellIdentity.getMncString());
        settings.setLac(cellIdentity.getTac());
        settings.setCellId(cellIdentity.getNci());
        settings.setPci(cellIdentity.getPci());
        settings.setArfcn(cellIdentity.getNrarfcn());
        settings.generation = RadioTechnology._5G;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            settings.bands = a1_2.formatIntArray(cellIdentity.getBands());
            settings.setAdditionalPlmns(cellIdentity.getAdditionalPlmns());
        }
        int bearerStatus;
        // The labelled block lets each successful read jump straight to the final assignment,
        // skipping the ERROR defaults below. Every path out of it assigns bearerStatus, as Java's
        // definite-assignment rule requires.
        resolution:
        {
            if (nrStateResolver != null) {
                Method[] methods;
                if ((nrStateResolver.dataSpecificInfo != null) && ((methods = NrStateResolver.dataSpecificInfoMethods) != null)) {
                    try {
                        for (Method method : methods) {
                            // Matching uses the lowercased method name containing
                            // getnrbearerstatus, so any capitalisation of the getter is accepted.
                            // setAccessible keeps the invoke from being refused on access grounds.
                            if (method.getName().toLowerCase().contains("getnrbearerstatus")) {
                                method.setAccessible(true);
                                Integer status = (Integer) method.invoke(nrStateResolver.dataSpecificInfo);
                                if (status != null) {
                                    int statusValue = status;
                                    // Example: a getter result of 1 gives FREQUENCY_RANGE_1's
                                    // code, while -1 or 5 give UNKNOWN's code.
                                    bearerStatus = statusValue != 0
                                            ? statusValue != 1
                                            ? statusValue != 2 ? NrBearerStatus.UNKNOWN.getCode() : NrBearerStatus.FREQUENCY_RANGE_2.getCode()
                                            : NrBearerStatus.FREQUENCY_RANGE_1.getCode()
                                            : NrBearerStatus.NONE.getCode();
                                    break resolution;
                                }
                                // A null result leaves only the for loop, not the labelled block.
                                // No later matching getter is tried, and the regex fallback below
                                // runs.
                                break;
                            }
                        }
                    } catch (Exception e) {
                        LogRegistry.dispatch(LogLevel.WARNING.level, "SS", "Ex while retrieving Nr Bearer status", e);
                    }
                    // fallback resolution by regex
                    String nrIdData = nrStateResolver.dataSpecificInfo.toString();
                    try {
                        // The pattern takes an optional minus sign and exactly one digit after
                        // NrBearerStatus=, ignoring case. Text containing nrBearerStatus=2 gives
                        // FREQUENCY_RANGE_2 and NrBearerStatus=-1 gives UNKNOWN. A value written
                        // as 12 is read by its first digit, 1.
                        Matcher matcher = Pattern.compile("NrBearerStatus=(-?[0-9])", Pattern.CASE_INSENSITIVE).matcher(nrIdData);
                        if (matcher.find(0)) {
                            String statusText = matcher.group(1);
                            if (statusText != null) {
                                int parsedStatus = Integer.parseInt(statusText);
                                bearerStatus = parsedStatus != 0
                                        ? parsedStatus != 1
                                        ? parsedStatus != 2 ? NrBearerStatus.UNKNOWN.getCode() : NrBearerStatus.FREQUENCY_RANGE_2.getCode()
                                        : NrBearerStatus.FREQUENCY_RANGE_1.getCode()
                                        : NrBearerStatus.NONE.getCode();
                                break resolution;
                            }
                        }
                    } catch (Exception e) {
                        LogRegistry.dispatch(LogLevel.WARNING.level, "TUServiceS", "Exception during parsing Nr Bearer status.", e);
                    }
                    // Reached when neither reflection nor the regex produced a value, including
                    // when the text has no match at all.
                    bearerStatus = NrBearerStatus.ERROR.getCode();
                } else {
                    bearerStatus = NrBearerStatus.ERROR.getCode();
                }
            } else {
                bearerStatus = NrBearerStatus.ERROR.getCode();
            }
        }
        settings.nrBearerStatus = bearerStatus;
    }

    /**
     * Fills the measurement for the serving cell given by cellId and lacTac, which
     * getSignalMeasurement passes in. It first searches cellInfoList for a registered cell whose
     * type fits the network's generation and whose ids match, and fills settings from that cell's
     * own signal object. If that fails, and only if no registered cell was examined and rejected,
     * it falls back to the SignalStrength snapshot. On R and later, a snapshot older than 60
     * seconds is ignored. Whether snapshot text exists is passed to the populate helpers as
     * locatedRegisterCell, so they store their own cell's text as rawSignal only when there is
     * none.
     */
    public static void populateSignalStrength(CellMeasurementSettings settings, NetworkType networkType, List<CellInfo> cellInfoList,
                                              NrStateResolver nrStateResolver, long cellId, int lacTac, SignalStrength lastSeenSS) {
        RadioTechnology technology = RadioTechnology.fromNetworkType(networkType);
        SignalStrength signalStrength;
        // getTimestampMillis exists only from R (above Q) and is compared with
        // SystemClock.elapsedRealtime. Example: at 500000 ms, a snapshot stamped 430000 is below
        // 440000 and is dropped, while one stamped 450000 is kept. Below R, the snapshot is used
        // whatever its age.
        if ((lastSeenSS != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
                && (lastSeenSS.getTimestampMillis() < (SystemClock.elapsedRealtime() - 60000L))) {
            signalStrength = null;
        } else {
            signalStrength = lastSeenSS;
        }
        String lastSeenSsString = null;
        if (signalStrength != null) {
            lastSeenSsString = signalStrength.toString();
        }
        // addedSignalStrength records that a list cell filled settings. unmatchedRegisteredCell
        // records that a registered cell of a handled type was examined but not used, either
        // because its type does not fit the generation or because its ids differ. Once set, the
        // second flag stays set even if a later cell matches, and it blocks both the snapshot
        // fallback and the final rawSignal fill.
        boolean addedSignalStrength = false;
        boolean unmatchedRegisteredCell = false;
        if (cellInfoList != null && cellInfoList.size() > 0) {
            for (CellInfo cellInfo : cellInfoList) {
                // Unregistered cells are passed over without touching either flag.
                if (cellInfo.isRegistered()) {
                    if (cellInfo instanceof CellInfoLte) {
                        // LTE is accepted when the generation is 4G, 5G or unknown. Both the CI
                        // and the TAC must equal the targets exactly.
                        if ((technology == RadioTechnology._4G) || (technology == RadioTechnology._5G) || (technology == RadioTechnology.UNKNOWN)) {
                            CellInfoLte lteCellInfo = (CellInfoLte) cellInfo;
                            if ((lteCellInfo.getCellIdentity().getCi() == cellId) && (lteCellInfo.getCellIdentity().getTac() == lacTac)) {
                                populateLteSignal(settings, signalStrength, lteCellInfo.getCellSignalStrength());
                                // From Q (above P), when the resolver reports non-standalone NR,
                                // the NR SS values are added on top of the LTE ones. The snapshot
                                // text, if any, then replaces the LTE cell text as rawSignal.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                    if ((nrStateResolver != null) && nrStateResolver.isNrNonStandalone()) {
                                        populateNrNsaSignal(settings, signalStrength, lastSeenSsString, cellInfoList);
                                    }
                                    if (lastSeenSsString != null) {
                                        settings.rawSignal = lastSeenSsString;
                                    }
                                }
                                addedSignalStrength = true;
                                // With 5G as generation, the loop continues after an LTE match, so
                                // a later registered cell matching the same ids, such as an NR
                                // cell, can overwrite the values. For 4G or unknown, the first
                                // match ends the search.
                                if (technology == RadioTechnology._5G) {
                                    continue;
                                }
                                break;
                            }
                        }
                    } else {
                        int sdkInt = Build.VERSION.SDK_INT;
                        if (cellInfo instanceof CellInfoWcdma) {
                            if ((technology == RadioTechnology._3G) || (technology == RadioTechnology.UNKNOWN)) {
                                CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                                // For WCDMA, GSM and TD-SCDMA, the LAC must match exactly, but a
                                // CID of 0 is accepted as matching any cellId. LTE and CDMA have
                                // no such allowance.
                                if ((cellInfoWcdma.getCellIdentity().getLac() == lacTac) &&
                                        ((cellInfoWcdma.getCellIdentity().getCid() == 0) || (cellInfoWcdma.getCellIdentity().getCid() == cellId))) {
                                    // lastSeenSsString == null is the locatedRegisterCell flag:
                                    // the cell's own text becomes rawSignal only when there is no
                                    // snapshot text.
                                    populateWcdmaSignal(settings, cellInfoWcdma.getCellSignalStrength(), lastSeenSsString == null);
                                    addedSignalStrength = true;
                                    break;
                                }
                            }
                        } else if (cellInfo instanceof CellInfoGsm) {
                            if ((technology == RadioTechnology._2G) || (technology == RadioTechnology.UNKNOWN)) {
                                CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                                if ((cellInfoGsm.getCellIdentity().getLac() == lacTac) &&
                                        ((cellInfoGsm.getCellIdentity().getCid() == 0) || (cellInfoGsm.getCellIdentity().getCid() == cellId))) {
                                    populateGsmSignal(settings, cellInfoGsm.getCellSignalStrength(), lastSeenSsString == null);
                                    addedSignalStrength = true;
                                    break;
                                }
                            }
                        } else if (cellInfo instanceof CellInfoCdma) {
                            if ((technology == RadioTechnology.CDMA) || (technology == RadioTechnology.UNKNOWN)) {
                                CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                                // CDMA compares the base station id with cellId and the network id
                                // with lacTac, matching how applyCdmaIdentity stores them.
                                if ((cellInfoCdma.getCellIdentity().getBasestationId() == cellId) &&
                                        (cellInfoCdma.getCellIdentity().getNetworkId() == lacTac)) {
                                    populateCdmaSignal(settings, cellInfoCdma.getCellSignalStrength(), networkType, lastSeenSsString == null);
                                    addedSignalStrength = true;
                                    break;
                                }
                            }
                        } else if ((sdkInt > Build.VERSION_CODES.P) && (cellInfo instanceof CellInfoTdscdma)) {
                            if ((technology == RadioTechnology.TD_SCDMA) || (technology == RadioTechnology.UNKNOWN)) {
                                CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma) cellInfo;
                                if ((cellInfoTdscdma.getCellIdentity().getLac() == lacTac) &&
                                        ((cellInfoTdscdma.getCellIdentity().getCid() == 0) || (cellInfoTdscdma.getCellIdentity().getCid() == cellId))) {
                                    populateTdscdmaSignal(settings, cellInfoTdscdma.getCellSignalStrength(), lastSeenSsString == null);
                                    addedSignalStrength = true;
                                    break;
                                }
                            }
                        } else {
                            // Any other cell type, and NR on P or earlier, is skipped with
                            // continue, which also avoids setting unmatchedRegisteredCell.
                            if ((sdkInt <= Build.VERSION_CODES.P) || !(cellInfo instanceof CellInfoNr)) {
                                continue;
                            }
                            if ((technology == RadioTechnology._5G) || (technology == RadioTechnology.UNKNOWN)) {
                                CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
                                // NR uses the WCDMA rule: the TAC must match, and an NCI of 0
                                // counts as matching any cellId. fullMeasurement is true, so the
                                // NR cell also supplies rssi, level, ASU and the CSI values.
                                if ((((CellIdentityNr) cellInfoNr.getCellIdentity()).getTac() == lacTac) &&
                                        ((((CellIdentityNr) cellInfoNr.getCellIdentity()).getNci() == 0L)
                                                || (((CellIdentityNr) cellInfoNr.getCellIdentity()).getNci() == cellId))) {
                                    populateNrSignal(settings, (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength(), lastSeenSsString == null, true);
                                    addedSignalStrength = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Reached only for a registered cell that was examined but not used, because
                    // every successful match leaves earlier through break or continue.
                    unmatchedRegisteredCell = true;
                }
            }
        }
        // The snapshot fallback runs only when nothing matched and no registered cell was
        // rejected. Example: a registered GSM cell with a different LAC sets
        // unmatchedRegisteredCell, so settings stays unfilled instead of taking snapshot values.
        if (!addedSignalStrength && !unmatchedRegisteredCell && (signalStrength != null)) {
            // From Q (above P), the snapshot is read through its list of per-technology
            // CellSignalStrength entries. Most cases look only at the first entry and check its
            // type before casting.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                RadioTechnology generation = RadioTechnology.fromNetworkType(networkType);
                List<CellSignalStrength> cellSignalStrengths = signalStrength.getCellSignalStrengths();
                if ((cellSignalStrengths != null) && (!cellSignalStrengths.isEmpty())) {
                    switch (generation) {
                        case _4G:
                        case _5G: {
                            settings.rawSignal = signalStrength.toString();
                            // For NR_5G, only the first entry is used, and only if it is an NR
                            // entry. Otherwise nothing beyond rawSignal is filled.
                            if (networkType == NetworkType.NR_5G) {
                                if (cellSignalStrengths.get(0) instanceof CellSignalStrengthNr) {
                                    populateNrSignal(settings, (CellSignalStrengthNr) cellSignalStrengths.get(0), true, true);
                                }
                                break;
                            }
                            // Otherwise any LTE entry in the list counts. populateLteSignal gets
                            // no cell object, so it pulls the LTE values from the snapshot itself
                            // and overwrites rawSignal with that LTE entry's text.
                            Iterator<CellSignalStrength> it = cellSignalStrengths.iterator();
                            boolean foundLte = false;
                            while (it.hasNext()) {
                                if (it.next() instanceof CellSignalStrengthLte) {
                                    populateLteSignal(settings, signalStrength, null);
                                    foundLte = true;
                                    break;
                                }
                            }
                            // With no LTE entry and FIVEG_UNKNOWN, the first entry is tried as NR
                            // and the non-standalone step is skipped.
                            if (!foundLte && networkType == NetworkType.FIVEG_UNKNOWN) {
                                if (cellSignalStrengths.get(0) instanceof CellSignalStrengthNr) {
                                    populateNrSignal(settings, (CellSignalStrengthNr) cellSignalStrengths.get(0), true, true);
                                }
                                break;
                            }
                            if ((nrStateResolver != null) && nrStateResolver.isNrNonStandalone()) { // resolve additional 5G NSA values
                                populateNrNsaSignal(settings, signalStrength, null, null);
                            }
                            break;
                        }
                        case _3G:
                            if (cellSignalStrengths.get(0) instanceof CellSignalStrengthWcdma) {
                                populateWcdmaSignal(settings, (CellSignalStrengthWcdma) cellSignalStrengths.get(0), true);
                            }
                            break;
                        case _2G:
                            if (cellSignalStrengths.get(0) instanceof CellSignalStrengthGsm) {
                                populateGsmSignal(settings, (CellSignalStrengthGsm) cellSignalStrengths.get(0), true);
                            }
                            break;
                        case CDMA:
                            if (cellSignalStrengths.get(0) instanceof CellSignalStrengthCdma) {
                                populateCdmaSignal(settings, (CellSignalStrengthCdma) cellSignalStrengths.get(0), networkType, true);
                            }
                            break;
                        case TD_SCDMA:
                            if (cellSignalStrengths.get(0) instanceof CellSignalStrengthTdscdma) {
                                populateTdscdmaSignal(settings, (CellSignalStrengthTdscdma) cellSignalStrengths.get(0), true);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Before Q, the snapshot's legacy getters are used, chosen by network type. CDMA
                // reads the CDMA dBm and Ec/Io, and the three EVDO types read the EVDO dBm, Ec/Io
                // and SNR. Other types use reflection for getDbm when isGsm is true, or store
                // -32768 when it is not. The bit error rate is added only for 2G types.
                settings.rawSignal = signalStrength.toString();
                if (networkType == NetworkType.CDMA) {
                    settings.rssi = signalStrength.getCdmaDbm();
                    settings.ecio = signalStrength.getCdmaEcio();
                } else if ((networkType != NetworkType.EVDO0) && (networkType != NetworkType.EVDOA) && (networkType != NetworkType.EVDOB)) {
                    if (signalStrength.isGsm()) {
                        settings.rssi = getSignalParam(signalStrength, null, "getDbm");
                        if (RadioTechnology.fromNetworkType(networkType) == RadioTechnology._2G) {
                            settings.bitErrorRate = getGsmBitErrorRate(signalStrength, null);
                        }
                    } else {
                        b_2 constants = l1_2.a;
                        settings.rssi = -32768;
                    }
                } else {
                    settings.rssi = signalStrength.getEvdoDbm();
                    settings.ecio = signalStrength.getEvdoEcio();
                    settings.evdoSnr = signalStrength.getEvdoSnr();
                }
                // Level and ASU also go through getSignalParam, so readings the platform marks
                // unavailable arrive as -32768.
                settings.asuLevel = getSignalParam(signalStrength, null, "getAsuLevel");
                settings.level = getSignalParam(signalStrength, null, "getLevel");
                // An Ec/Io of Integer.MAX_VALUE or its negation becomes -32768.
                int ecio = settings.ecio;
                if ((ecio == Integer.MAX_VALUE) || (ecio == -2147483647)) {
                    b_2 constants = l1_2.a;
                    settings.ecio = -32768;
                }
                // An EVDO SNR outside 0..8 becomes -32768, except the value -16384, which is left
                // as it is. For example, 9 becomes -32768 and 5 is kept.
                int evdoSnr = settings.evdoSnr;
                b_2 constants = l1_2.a;
                if ((evdoSnr != -16384) && ((evdoSnr < 0) || (evdoSnr > 8))) {
                    settings.evdoSnr = -32768;
                }
            }
        }
        // If no path set rawSignal and no registered cell was rejected, the snapshot text is
        // stored, which may itself be null.
        if (!unmatchedRegisteredCell && (settings.rawSignal == null)) {
            settings.rawSignal = lastSeenSsString;
        }
    }

    /**
     * Copies dBm, level and ASU from a GSM cell signal. The bit error rate comes from
     * getGsmBitErrorRate without a snapshot, so before Q it is -32768; from Q it is the cell's
     * value when that lies in 0..7 or equals 99. Timing advance is read from O (above N_MR1).
     * rawSignal is overwritten with this object's text only when locatedRegisterCell is true.
     */
    public static void populateGsmSignal(CellMeasurementSettings mobilePerformance, CellSignalStrengthGsm cellSignalStrengthGsm, boolean locatedRegisterCell) {
        mobilePerformance.rssi = cellSignalStrengthGsm.getDbm();
        mobilePerformance.level = cellSignalStrengthGsm.getLevel();
        mobilePerformance.asuLevel = cellSignalStrengthGsm.getAsuLevel();
        mobilePerformance.bitErrorRate = getGsmBitErrorRate(null, cellSignalStrengthGsm);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            mobilePerformance.timingAdvance = cellSignalStrengthGsm.getTimingAdvance();
        }
        if (locatedRegisterCell) {
            mobilePerformance.rawSignal = cellSignalStrengthGsm.toString();
        }
    }

    /**
     * Chooses the CDMA readings to store from the network type. Plain CDMA uses the CDMA dBm,
     * Ec/Io and level, with EVDO SNR set to -16384. EVDO0, EVDOA and EVDOB use the EVDO dBm,
     * Ec/Io, SNR and level. Any other type uses the generic dBm and level, with both Ec/Io and SNR
     * at -16384. The ASU level always comes from the generic getter.
     */
    public static void populateCdmaSignal(CellMeasurementSettings mobilePerformance, CellSignalStrengthCdma cellSignalStrengthCdma, NetworkType networkType, boolean locatedRegisterCell) {
        b_2 constants = l1_2.a;
        int rssi, ecio, evdoSnr, level;
        if (networkType == NetworkType.CDMA) {
            rssi = cellSignalStrengthCdma.getCdmaDbm();
            ecio = cellSignalStrengthCdma.getCdmaEcio();
            level = cellSignalStrengthCdma.getCdmaLevel();
            evdoSnr = -16384;
        } else if ((networkType == NetworkType.EVDO0) || (networkType == NetworkType.EVDOA) || (networkType == NetworkType.EVDOB)) {
            rssi = cellSignalStrengthCdma.getEvdoDbm();
            ecio = cellSignalStrengthCdma.getEvdoEcio();
            evdoSnr = cellSignalStrengthCdma.getEvdoSnr();
            level = cellSignalStrengthCdma.getEvdoLevel();
        } else {
            rssi = cellSignalStrengthCdma.getDbm();
            level = cellSignalStrengthCdma.getLevel();
            ecio = -16384;
            evdoSnr = -16384;
        }
        // A chosen dBm of exactly 0 is replaced by the generic getDbm. For example, an EVDO dBm of
        // 0 with getDbm at -85 stores -85.
        if (rssi == 0) {
            rssi = cellSignalStrengthCdma.getDbm();
        }
        int asuLevel = cellSignalStrengthCdma.getAsuLevel();
        // Same clean-up as the pre-Q snapshot path: Ec/Io at Integer.MAX_VALUE or its negation
        // becomes -32768, and an SNR outside 0..8 other than -16384 becomes -32768.
        ecio = (ecio == Integer.MAX_VALUE || ecio == -2147483647) ? -32768 : ecio;
        evdoSnr = ((evdoSnr != -16384) && !((evdoSnr >= 0) && (evdoSnr <= 8))) ? -32768 : evdoSnr;
        mobilePerformance.rssi = rssi;
        mobilePerformance.ecio = ecio;
        mobilePerformance.evdoSnr = evdoSnr;
        mobilePerformance.asuLevel = asuLevel;
        mobilePerformance.level = level;
        if (locatedRegisterCell) {
            mobilePerformance.rawSignal = cellSignalStrengthCdma.toString();
        }
    }

    /**
     * Fills NR values. With fullMeasurement true it writes rssi, level, ASU and the CSI readings,
     * plus, from S (above R), the CSI CQI table index and report. With false, as used by
     * populateNrNsaSignal, it writes only the three SS readings, so LTE values already in settings
     * stay in place. A CSI RSRQ rejected by isValidRsrq, or an SS RSRP rejected by isValidRsrp, is
     * stored as -32768; the other readings go through setters. rawSignal is replaced only in full
     * mode with locatedRegisterCell set.
     */
    @SuppressLint("NewApi")
    public static void populateNrSignal(CellMeasurementSettings mobilePerformance, CellSignalStrengthNr cellSignalStrengthNr,
                                        boolean locatedRegisterCell, boolean fullMeasurement) {
        int ssRsrp = -32768;
        if (fullMeasurement) {
            mobilePerformance.rssi = cellSignalStrengthNr.getDbm();
            mobilePerformance.level = cellSignalStrengthNr.getLevel();
            mobilePerformance.asuLevel = cellSignalStrengthNr.getAsuLevel();
            mobilePerformance.setCsiRsrp(cellSignalStrengthNr.getCsiRsrp());
            int csiRsrq = cellSignalStrengthNr.getCsiRsrq();
            if (!CellMeasurementSettings.isValidRsrq(csiRsrq)) {
                b_2 constants = l1_2.a;
                csiRsrq = -32768;
            }
            mobilePerformance.csiRsrq = csiRsrq;
            mobilePerformance.setCsiSinr(cellSignalStrengthNr.getCsiSinr());
            if (locatedRegisterCell) {
                mobilePerformance.rawSignal = cellSignalStrengthNr.toString();
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                mobilePerformance.csiCqiTableIndex = a1_2.cqiIndexOrInvalid(cellSignalStrengthNr.getCsiCqiTableIndex());
                mobilePerformance.csiCqiReport = a1_2.formatList(cellSignalStrengthNr.getCsiCqiReport());
            }
        }
        int measuredSsRsrp = cellSignalStrengthNr.getSsRsrp();
        if (CellMeasurementSettings.isValidRsrp(measuredSsRsrp)) {
            ssRsrp = measuredSsRsrp;
        } else {
            b_2 constants = l1_2.a;
        }
        mobilePerformance.ssRsrp = ssRsrp;
        mobilePerformance.setSsRsrq(cellSignalStrengthNr.getSsRsrq());
        mobilePerformance.setSsSinr(cellSignalStrengthNr.getSsSinr());
    }

    /**
     * RSSI is read by reflection through getSignalParam, which handles this type only from Q and
     * otherwise returns -32768. Level and ASU come straight from the object. RSCP is stored from
     * Q, with Integer.MAX_VALUE turned into -32768.
     */
    public static void populateTdscdmaSignal(CellMeasurementSettings mobilePerformance, CellSignalStrengthTdscdma cellSignalStrengthTdscdma, boolean locatedRegisterCell) {
        mobilePerformance.rssi = getSignalParam(null, cellSignalStrengthTdscdma, "getRssi");
        mobilePerformance.level = cellSignalStrengthTdscdma.getLevel();
        mobilePerformance.asuLevel = cellSignalStrengthTdscdma.getAsuLevel();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int rscp;
            if (cellSignalStrengthTdscdma.getRscp() == Integer.MAX_VALUE) {
                b_2 constants = l1_2.a;
                rscp = -32768;
            } else {
                rscp = cellSignalStrengthTdscdma.getRscp();
            }

            mobilePerformance.setRscp(rscp);
        }

        if (locatedRegisterCell) {
            mobilePerformance.rawSignal = cellSignalStrengthTdscdma.toString();
        }
    }

    /**
     * Uses the WCDMA helpers, which parse the object's text on newer levels. Ec/No is -16384 below
     * P and RSCP is -16384 below Q, and a parse failure in any helper gives -32768. Level and ASU
     * are read directly, and rawSignal follows the locatedRegisterCell rule.
     */
    public static void populateWcdmaSignal(CellMeasurementSettings mobilePerformance, CellSignalStrengthWcdma cellSignalStrengthWcdma, boolean locatedRegisterCell) {
        mobilePerformance.rssi = getWcdmaRssi(cellSignalStrengthWcdma);
        mobilePerformance.setEcNo(getWcdmaEcNo(cellSignalStrengthWcdma));
        mobilePerformance.level = cellSignalStrengthWcdma.getLevel();
        mobilePerformance.asuLevel = cellSignalStrengthWcdma.getAsuLevel();
        if (locatedRegisterCell) {
            mobilePerformance.rawSignal = cellSignalStrengthWcdma.toString();
        }
        mobilePerformance.setRscp(getWcdmaRscp(cellSignalStrengthWcdma));
    }

    /**
     * Fills LTE values from a SignalStrength snapshot, an LTE cell signal, or both, and overwrites
     * rssi, rsrp, rsrq, rssnr, cqi, timing advance, level, ASU, rawSignal and cqiTableIndex.
     * Before Q, the snapshot is read by reflection and the cell refills any reading the snapshot
     * left invalid. From Q, the snapshot's first LTE entry is preferred over the cell. A missing
     * source gives -32768, and the raw text -32768.
     */
    public static void populateLteSignal(CellMeasurementSettings settings, SignalStrength signalStrength,
                                         CellSignalStrengthLte cellSignalStrengthLte) {
        b_2 constants = l1_2.a;
        int sdkInt = Build.VERSION.SDK_INT;
        CellSignalStrengthLte cellSignalStrength = null;
        int defaultValue = -32768;
        int rssnr;
        int rssi;
        int rsrq;
        int cqi;
        int level;
        int asuLevel;
        String rawSignal;
        int rsrp;
        int cqiTableIndex;
        // Pre-Q path: the local named rssi holds the snapshot's LTE RSRP, and at the end the same
        // value is copied into rsrp, so both fields carry RSRP here.
        if (sdkInt < Build.VERSION_CODES.Q) {
            if (signalStrength != null) {
                rssnr = getSignalParam(signalStrength, null, "getLteRssnr");
                rssi = getSignalParam(signalStrength, null, "getLteRsrp");
                rsrq = getSignalParam(signalStrength, null, "getLteRsrq");
                cqi = getSignalParam(signalStrength, null, "getLteCqi");
                // Snapshot level and ASU are read only when no cell object is given. With a cell,
                // they are replaced below by the cell's own level and ASU.
                if (cellSignalStrengthLte == null) {
                    level = getSignalParam(signalStrength, null, "getLevel");
                    asuLevel = getSignalParam(signalStrength, null, "getLteAsuLevel");
                } else {
                    level = -32768;
                    asuLevel = -32768;
                }
                rawSignal = signalStrength.toString();
            } else {
                rawSignal = "-32768";
                rssnr = -32768;
                rssi = -32768;
                rsrq = -32768;
                cqi = -32768;
                level = -32768;
                asuLevel = -32768;
            }
            // Each invalid snapshot reading is refilled from the cell. Example: the snapshot RSRP
            // comes back as -32768, isValidRsrp rejects it, and the cell's getDbm of -101 is used,
            // so rssi and rsrp both end as -101. RSRQ uses the cell's getRsrq from O and
            // reflection before that. CQI uses getCqi from O and -32768 before O.
            if (cellSignalStrengthLte != null) {
                if (!CellMeasurementSettings.isValidRsrp(rssi)) {
                    rssi = cellSignalStrengthLte.getDbm();
                }
                if (!CellMeasurementSettings.isValidRsrq(rsrq)) {
                    rsrq = sdkInt > Build.VERSION_CODES.N_MR1
                            ? cellSignalStrengthLte.getRsrq()
                            : getSignalParam(null, cellSignalStrengthLte, "getRsrq");
                }
                if (!CellMeasurementSettings.isValidCqi(cqi)) {
                    cqi = sdkInt > Build.VERSION_CODES.N_MR1 ? cellSignalStrengthLte.getCqi() : -32768;
                }
                // The cell's text becomes the raw signal only when there is no snapshot; otherwise
                // the snapshot text set above is kept.
                if (signalStrength == null) {
                    rawSignal = cellSignalStrengthLte.toString();
                }
                asuLevel = cellSignalStrengthLte.getAsuLevel();
                level = cellSignalStrengthLte.getLevel();
            }
            rsrp = rssi;
            cqiTableIndex = -32768;
        } else {
            // From Q, the snapshot's first LTE entry wins, and RSSNR is taken only from that
            // entry. With no LTE entry in the snapshot, RSSNR is -32768 even when a cell object is
            // supplied.
            List<CellSignalStrengthLte> cellSignalStrengthLtes;
            if ((signalStrength != null)
                    && ((cellSignalStrengthLtes = signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class)) != null)
                    && !cellSignalStrengthLtes.isEmpty()) {
                cellSignalStrength = cellSignalStrengthLtes.get(0);
                rssnr = cellSignalStrength.getRssnr();
            } else {
                rssnr = -32768;
            }
            if (cellSignalStrength == null && cellSignalStrengthLte != null) {
                cellSignalStrength = cellSignalStrengthLte;
            }
            if (cellSignalStrength != null) {
                rssi = cellSignalStrength.getRssi();
                rsrp = cellSignalStrength.getRsrp();
                rsrq = cellSignalStrength.getRsrq();
                cqi = cellSignalStrength.getCqi();
                asuLevel = cellSignalStrength.getAsuLevel();
                level = cellSignalStrength.getLevel();
                rawSignal = cellSignalStrength.toString();
                // getCqiTableIndex exists from S (above R). Earlier levels store -32768, which
                // still passes through a1_2.cqiIndexOrInvalid at the end.
                cqiTableIndex = sdkInt > Build.VERSION_CODES.R ? cellSignalStrength.getCqiTableIndex() : -32768;
            } else {
                rawSignal = "-32768";
                cqiTableIndex = -32768;
                rssi = -32768;
                rsrq = -32768;
                cqi = -32768;
                level = -32768;
                asuLevel = -32768;
                rsrp = -32768;
            }
        }
        // Timing advance comes only from the cell argument, even on Q and later, where the other
        // readings may come from the snapshot.
        int timingAdvance = cellSignalStrengthLte != null ? cellSignalStrengthLte.getTimingAdvance() : defaultValue;
        settings.rssi = rssi;
        settings.rsrp = rsrp;
        settings.rsrq = rsrq;
        settings.rssnr = rssnr;
        settings.cqi = cqi;
        settings.timingAdvance = timingAdvance;
        settings.level = level;
        settings.asuLevel = asuLevel;
        settings.rawSignal = rawSignal;
        settings.cqiTableIndex = a1_2.cqiIndexOrInvalid(cqiTableIndex);
    }

    /**
     * Returns the GSM bit error rate. From Q (above P), a cell object is preferred; otherwise the
     * snapshot's getGsmBitErrorRate is used. Only values accepted by isValidBitErrorRate are
     * returned, and anything else, or a null source, gives -32768. Example: on Q, a cell object
     * reporting 99 gives 99, while one reporting 8 gives -32768 without looking at the snapshot.
     */
    public static int getGsmBitErrorRate(SignalStrength signalStrength, CellSignalStrengthGsm signalStrengthGsm) {
        b_2 constants = l1_2.a;
        int invalidValue = -32768;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && signalStrengthGsm != null) {
            int signalStrengthBER = signalStrengthGsm.getBitErrorRate();
            if (isValidBitErrorRate(signalStrengthBER)) {
                return signalStrengthBER;
            }
            return -32768;
        }
        if (signalStrength == null) {
            return -32768;
        }
        int signalStrengthBER = signalStrength.getGsmBitErrorRate();
        return isValidBitErrorRate(signalStrengthBER) ? signalStrengthBER : invalidValue;
    }

    /**
     * From Q, RSCP is parsed from the object's text after rscp=. Below Q the result is -16384. Any
     * parse exception is logged and gives -32768.
     */
    public static int getWcdmaRscp(CellSignalStrengthWcdma cellSignalStrengthWcdma) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return parseSignalValue(cellSignalStrengthWcdma.toString(), "rscp=", 5);
            }
            b_2 constants = l1_2.a;
            return -16384;
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Get rscp param failed: " + e.getMessage(), e);
            b_2 constants = l1_2.a;
            return -32768;
        }
    }

    /**
     * From R, getEcNo is called directly. On P and Q, the value is parsed after ecno= in the
     * object's text. Below P the result is -16384, and exceptions give -32768.
     */
    public static int getWcdmaEcNo(CellSignalStrengthWcdma cellSignalStrengthWcdma) {
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.R) {
                return cellSignalStrengthWcdma.getEcNo();
            }
            if (sdkInt >= Build.VERSION_CODES.P) {
                return parseSignalValue(cellSignalStrengthWcdma.toString(), "ecno=", 5);
            }
            b_2 constants = l1_2.a;
            return -16384;
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Get ecno param failed: " + e.getMessage(), e);
            b_2 constants = l1_2.a;
            return -32768;
        }
    }

    /**
     * From Q, RSSI is parsed after the first ss= in the object's text. Before Q, getDbm is used
     * instead. Exceptions give -32768.
     */
    public static int getWcdmaRssi(CellSignalStrengthWcdma cellSignalStrengthWcdma) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return parseSignalValue(cellSignalStrengthWcdma.toString(), "ss=", 3);
            }
            return cellSignalStrengthWcdma.getDbm();
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Get rssi param failed: " + e.getMessage(), e);
            b_2 constants = l1_2.a;
            return -32768;
        }
    }

    /**
     * Returns the integer that follows the first occurrence of signalIdentifier, reading up to the
     * next space. identifierLength must equal the identifier's length for the start index to land
     * just past it. Example: for text containing ecno=-7 followed by a space, identifier ecno= and
     * length 5, the result is -7. A missing identifier, or a value of Integer.MAX_VALUE, gives
     * -32768. A value with no following space, or one that is not numeric, makes substring or
     * parseInt throw, and the WCDMA callers catch that.
     */
    public static int parseSignalValue(String cellSignalString, String signalIdentifier, int identifierLength) {
        if (cellSignalString.contains(signalIdentifier)) {
            int identifierIndex = cellSignalString.indexOf(signalIdentifier) + identifierLength;
            int signal = Integer.parseInt(cellSignalString.substring(identifierIndex, cellSignalString.indexOf(" ", identifierIndex)));
            if (signal != Integer.MAX_VALUE) {
                return signal;
            }
        }
        b_2 constants = l1_2.a;
        return -32768;
    }

    /**
     * Stores the cell's connection status code from P, where getCellConnectionStatus exists. Below
     * P the field keeps its previous value.
     */
    public static void setCellConnectionStatus(CellSettings settings, CellInfo cellInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            settings.connectionStatus = CellConnectionStatus.fromConnectionStatus(cellInfo.getCellConnectionStatus()).getCode();
        }
    }

    /**
     * Same as setCellConnectionStatus, but writes to a CellRecord.
     */
    public static void setCellRecordConnectionStatus(CellRecord settings, CellInfo cellInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            settings.connectionStatus = CellConnectionStatus.fromConnectionStatus(cellInfo.getCellConnectionStatus()).getCode();
        }
    }

    /**
     * Builds the serving-cell identity for the current subscription. Nothing beyond the
     * constructor runs without phone state permission, or when the MCC or MNC argument is -32768.
     * From R, it first takes the identity from the resolver's NetworkRegistrationInfo; when that
     * gives a non-negative LAC and cell id, it returns after trying to refresh the identity from
     * the matching CellInfo. Otherwise it scans cellInfos for a registered cell whose type fits
     * the generation, using a single-SIM or multi-SIM scan. It then tries the legacy CellLocation
     * for a missing cell id or, on 2G or before Lollipop, for a missing identity.
     */
    @SuppressLint("MissingPermission")
    public static CellSettings getCellSettings(List<CellInfo> cellInfos, TelephonyManager telephonyManager, NrStateResolver nrStateResolver,
                                               boolean hasPhoneState, String mcc, String mnc,
                                               NetworkType networkType, int activeSimSlot, int simNum) {
        CellSettings settings = new CellSettings(mcc, mnc, networkType);
        if (hasPhoneState) {
            b_2 constants = l1_2.a;
            // getNetworkMccMnc reports an unknown MCC or MNC as -32768, and such input leaves
            // settings as the constructor built it.
            if (!mcc.equals("-32768") && !mnc.equals("-32768")) {
                RadioTechnology radioGeneration = RadioTechnology.fromNetworkType(networkType);
                int sdkInt = Build.VERSION.SDK_INT;
                // Registration-info path: the identity type must fit the generation derived from
                // networkType. UNKNOWN accepts any type, and 5G accepts both LTE and NR. A
                // mismatch applies nothing and leaves the constructor's LAC and cell id for the
                // check below.
                if ((sdkInt >= Build.VERSION_CODES.R) && (nrStateResolver != null)) {
                    NetworkRegistrationInfo info = nrStateResolver.registrationInfo;
                    if ((info != null) && (info.getCellIdentity() != null)) {
                        CellIdentity identity = nrStateResolver.registrationInfo.getCellIdentity();
                        if ((identity instanceof CellIdentityLte)
                                && (radioGeneration == RadioTechnology._4G || radioGeneration == RadioTechnology._5G
                                || radioGeneration == RadioTechnology.UNKNOWN)) {
                            applyLteIdentity(settings, (CellIdentityLte) identity);
                        } else if ((identity instanceof CellIdentityWcdma)
                                && (radioGeneration == RadioTechnology._3G || radioGeneration == RadioTechnology.UNKNOWN)) {
                            applyWcdmaIdentity(settings, (CellIdentityWcdma) identity);
                        } else if ((identity instanceof CellIdentityGsm)
                                && (radioGeneration == RadioTechnology._2G || radioGeneration == RadioTechnology.UNKNOWN)) {
                            applyGsmIdentity(settings, (CellIdentityGsm) identity);
                        } else if ((identity instanceof CellIdentityCdma)
                                && (radioGeneration == RadioTechnology.CDMA || radioGeneration == RadioTechnology.UNKNOWN)) {
                            applyCdmaIdentity(settings, (CellIdentityCdma) identity);
                        } else if ((identity instanceof CellIdentityTdscdma)
                                && (radioGeneration == RadioTechnology.TD_SCDMA || radioGeneration == RadioTechnology.UNKNOWN)) {
                            applyTdscdmaIdentity(settings, (CellIdentityTdscdma) identity);
                        } else if ((identity instanceof CellIdentityNr)
                                && (radioGeneration == RadioTechnology._5G || radioGeneration == RadioTechnology.UNKNOWN)) {
                            applyNrIdentity(settings, (CellIdentityNr) identity, nrStateResolver);
                        }

                        // A non-negative LAC and cell id mark the registration identity as usable.
                        // The list is then searched for the cell with the same ids and generation,
                        // so that its identity and connection status can be applied. Example:
                        // registration gives TAC 310 and CI 12345 for 4G, the CellInfoLte with
                        // that pair is re-applied, and the method returns. With no match, or an
                        // empty list, the registration identity is returned as it is.
                        if ((settings.lac >= 0) && (settings.cellId >= 0L) && (sdkInt >= Build.VERSION_CODES.P)) {
                            if (cellInfos != null && cellInfos.size() > 0) {
                                try {
                                    for (CellInfo cellInfo : cellInfos) {
                                        if ((cellInfo instanceof CellInfoLte) && (settings.generation == RadioTechnology._4G)) {
                                            long ci = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
                                            int tac = ((CellInfoLte) cellInfo).getCellIdentity().getTac();
                                            if ((settings.cellId == ci) && (settings.lac == tac)) {
                                                // Re-applying from the list entry overwrites the
                                                // registration-derived fields with that entry's
                                                // values before its connection status is stored.
                                                applyLteIdentity(settings, ((CellInfoLte) cellInfo).getCellIdentity());
                                                setCellConnectionStatus(settings, cellInfo);
                                                return settings;
                                            }
                                        } else {
                                            int currentSdkInt = Build.VERSION.SDK_INT;
                                            if ((currentSdkInt >= Build.VERSION_CODES.Q) && (cellInfo instanceof CellInfoNr)
                                                    && (settings.generation == RadioTechnology._5G)) {
                                                CellIdentityNr cellIdentity = (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity();
                                                long nci = cellIdentity.getNci();
                                                int tac = cellIdentity.getTac();
                                                if ((settings.cellId == nci) && (settings.lac == tac)) {
                                                    applyNrIdentity(settings, (CellIdentityNr) cellInfo.getCellIdentity(), nrStateResolver);
                                                    setCellConnectionStatus(settings, cellInfo);
                                                    return settings;
                                                }
                                            } else if ((cellInfo instanceof CellInfoCdma) && (settings.generation == RadioTechnology.CDMA)) {
                                                long baseStationId = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
                                                int networkId = ((CellInfoCdma) cellInfo).getCellIdentity().getNetworkId();
                                                if ((settings.cellId == baseStationId) && (settings.lac == networkId)) {
                                                    applyCdmaIdentity(settings, ((CellInfoCdma) cellInfo).getCellIdentity());
                                                    setCellConnectionStatus(settings, cellInfo);
                                                    return settings;
                                                }
                                            } else if ((currentSdkInt >= Build.VERSION_CODES.Q) && (cellInfo instanceof CellInfoTdscdma)
                                                    && (settings.generation == RadioTechnology.TD_SCDMA)) {
                                                long cid = ((CellInfoTdscdma) cellInfo).getCellIdentity().getCid();
                                                int lac = ((CellInfoTdscdma) cellInfo).getCellIdentity().getLac();
                                                if ((settings.cellId == cid) && (settings.lac == lac)) {
                                                    applyTdscdmaIdentity(settings, ((CellInfoTdscdma) cellInfo).getCellIdentity());
                                                    setCellConnectionStatus(settings, cellInfo);
                                                    return settings;
                                                }
                                            } else if ((cellInfo instanceof CellInfoGsm) && (settings.generation == RadioTechnology._2G)) {
                                                long cid = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
                                                int lac = ((CellInfoGsm) cellInfo).getCellIdentity().getLac();
                                                if ((settings.cellId == cid) && (settings.lac == lac)) {
                                                    applyGsmIdentity(settings, ((CellInfoGsm) cellInfo).getCellIdentity());
                                                    setCellConnectionStatus(settings, cellInfo);
                                                    return settings;
                                                }
                                            } else if ((cellInfo instanceof CellInfoWcdma) && (settings.generation == RadioTechnology._3G)) {
                                                long cid = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
                                                int lac = ((CellInfoWcdma) cellInfo).getCellIdentity().getLac();
                                                if ((settings.cellId == cid) && (settings.lac == lac)) {
                                                    applyWcdmaIdentity(settings, ((CellInfoWcdma) cellInfo).getCellIdentity());
                                                    setCellConnectionStatus(settings, cellInfo);
                                                    return settings;
                                                }
                                            }
                                        }
                                    }
                                    return settings;
                                } catch (Exception e) {
                                    // An exception while scanning marks the connection status as
                                    // ERROR, and the registration identity is still returned
                                    // below.
                                    LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Exception in setCellConnectionStatus.", e);
                                    settings.connectionStatus = CellConnectionStatus.ERROR.getCode();
                                }
                            }
                            return settings;
                        }
                    }
                }

                if (cellInfos != null && cellInfos.size() > 0) {
                    // Single-SIM scan: the first registered cell whose type fits the generation is
                    // applied. The connection status is set from every cell visited, so it ends up
                    // describing the cell where the loop stopped, or the last cell if none fitted.
                    if (simNum < 2) {
                        for (CellInfo cellInfo : cellInfos) {
                            setCellConnectionStatus(settings, cellInfo);
                            if ((cellInfo instanceof CellInfoLte) && cellInfo.isRegistered()) {
                                // A registered LTE cell is skipped when the generation is not 4G,
                                // 5G or unknown, or, from P, when it is a secondary serving cell.
                                // With generation 5G the loop goes on after applying it, so a
                                // later registered NR cell replaces the LTE identity. Example:
                                // [LTE registered, NR registered primary] with 5G ends with the NR
                                // identity and generation _5G.
                                if (((radioGeneration != RadioTechnology._4G) && (radioGeneration != RadioTechnology._5G)
                                        && (radioGeneration != RadioTechnology.UNKNOWN))
                                        || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                        && (cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING))) {
                                    continue;
                                }
                                applyLteIdentity(settings, ((CellInfoLte) cellInfo).getCellIdentity());
                                if (radioGeneration != RadioTechnology._5G) {
                                    break;
                                }
                            } else {
                                int currentSdkInt = Build.VERSION.SDK_INT;
                                if ((cellInfo instanceof CellInfoWcdma) && cellInfo.isRegistered()) {
                                    if ((radioGeneration != RadioTechnology._3G) && (radioGeneration != RadioTechnology.UNKNOWN)) {
                                        continue;
                                    }
                                    applyWcdmaIdentity(settings, ((CellInfoWcdma) cellInfo).getCellIdentity());
                                    break;
                                }
                                if ((cellInfo instanceof CellInfoGsm) && cellInfo.isRegistered()) {
                                    if ((radioGeneration != RadioTechnology._2G) && (radioGeneration != RadioTechnology.UNKNOWN)) {
                                        continue;
                                    }
                                    applyGsmIdentity(settings, ((CellInfoGsm) cellInfo).getCellIdentity());
                                    break;
                                }
                                if ((cellInfo instanceof CellInfoCdma) && cellInfo.isRegistered()) {
                                    if ((radioGeneration != RadioTechnology.CDMA) && (radioGeneration != RadioTechnology.UNKNOWN)) {
                                        continue;
                                    }
                                    applyCdmaIdentity(settings, ((CellInfoCdma) cellInfo).getCellIdentity());
                                    break;
                                }
                                if ((currentSdkInt > Build.VERSION_CODES.P) && (cellInfo instanceof CellInfoTdscdma) && cellInfo.isRegistered()) {
                                    if ((radioGeneration != RadioTechnology.TD_SCDMA) && (radioGeneration != RadioTechnology.UNKNOWN)) {
                                        continue;
                                    }
                                    applyTdscdmaIdentity(settings, ((CellInfoTdscdma) cellInfo).getCellIdentity());
                                    break;
                                }
                                // NR is accepted only from Q, for 5G or unknown, and not as a
                                // secondary serving cell. A non-fitting NR cell simply moves on to
                                // the next iteration.
                                if ((currentSdkInt > Build.VERSION_CODES.P) && (cellInfo instanceof CellInfoNr) && cellInfo.isRegistered()
                                        && ((radioGeneration == RadioTechnology._5G) || (radioGeneration == RadioTechnology.UNKNOWN))
                                        && (cellInfo.getCellConnectionStatus() != CellInfo.CONNECTION_SECONDARY_SERVING)) {
                                    applyNrIdentity(settings, (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity(),
                                            nrStateResolver);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Multi-SIM scan: every registered cell whose type matches the generation
                        // exactly becomes a separate candidate. Unlike the single-SIM scan, an
                        // unknown generation matches nothing; LTE cells are collected for 4G and
                        // 5G, and NR cells only for 5G.
                        List<CellSettings> reportedCells = new ArrayList<>();
                        for (CellInfo cellInfo : cellInfos) {
                            if ((cellInfo instanceof CellInfoLte) && cellInfo.isRegistered()
                                    && ((radioGeneration == RadioTechnology._4G) || (radioGeneration == RadioTechnology._5G))) {
                                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                        && (cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING)) {
                                    continue;
                                }
                                // Each candidate starts as a fresh CellSettings carrying the
                                // template's SIM codes and network type, so identities from
                                // different cells do not mix.
                                CellSettings settings1 = new CellSettings(settings.simMcc, settings.simMnc, settings.networkType);
                                setCellConnectionStatus(settings1, cellInfo);
                                applyLteIdentity(settings1, ((CellInfoLte) cellInfo).getCellIdentity());
                                reportedCells.add(settings1);
                                continue;
                            }
                            int currentSdkInt = Build.VERSION.SDK_INT;
                            if ((cellInfo instanceof CellInfoWcdma) && cellInfo.isRegistered() && (radioGeneration == RadioTechnology._3G)) {
                                CellSettings settings1 = new CellSettings(settings.simMcc, settings.simMnc, settings.networkType);
                                setCellConnectionStatus(settings1, cellInfo);
                                applyWcdmaIdentity(settings1, ((CellInfoWcdma) cellInfo).getCellIdentity());
                                reportedCells.add(settings1);
                                continue;
                            }
                            if ((cellInfo instanceof CellInfoGsm) && cellInfo.isRegistered() && (radioGeneration == RadioTechnology._2G)) {
                                CellSettings settings1 = new CellSettings(settings.simMcc, settings.simMnc, settings.networkType);
                                setCellConnectionStatus(settings1, cellInfo);
                                applyGsmIdentity(settings1, ((CellInfoGsm) cellInfo).getCellIdentity());
                                reportedCells.add(settings1);
                                continue;
                            }
                            if ((cellInfo instanceof CellInfoCdma) && cellInfo.isRegistered() && (radioGeneration == RadioTechnology.CDMA)) {
                                CellSettings settings1 = new CellSettings(settings.simMcc, settings.simMnc, settings.networkType);
                                setCellConnectionStatus(settings1, cellInfo);
                                applyCdmaIdentity(settings1, ((CellInfoCdma) cellInfo).getCellIdentity());
                                reportedCells.add(settings1);
                                continue;
                            }
                            if ((currentSdkInt > Build.VERSION_CODES.P) && (cellInfo instanceof CellInfoTdscdma) &&
                                    cellInfo.isRegistered() && (radioGeneration == RadioTechnology.TD_SCDMA)) {
                                CellSettings settings1 = new CellSettings(settings.simMcc, settings.simMnc, settings.networkType);
                                setCellConnectionStatus(settings1, cellInfo);
                                applyTdscdmaIdentity(settings1, ((CellInfoTdscdma) cellInfo).getCellIdentity());
                                reportedCells.add(settings1);
                                continue;
                            }
                            if ((currentSdkInt > Build.VERSION_CODES.P) && (cellInfo instanceof CellInfoNr) && cellInfo.isRegistered() &&
                                    (radioGeneration == RadioTechnology._5G) &&
                                    (cellInfo.getCellConnectionStatus() != CellInfo.CONNECTION_SECONDARY_SERVING)) {
                                CellSettings settings1 = new CellSettings(settings.simMcc, settings.simMnc, settings.networkType);
                                setCellConnectionStatus(settings1, cellInfo);
                                applyNrIdentity(settings1, (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity(),
                                        nrStateResolver);
                                reportedCells.add(settings1);
                            }
                        }
                        // The choice follows list order. A single candidate is taken, and
                        // activeSimSlot 0 takes the first. Two SIMs with slot 1 take the second.
                        // Any other slot or SIM count takes the first candidate whose cell MCC and
                        // MNC equal the SIM's. If nothing matches there, or there were no
                        // candidates, settings stays the template with no cell identity. Example:
                        // two SIMs, slot 1 and candidates A and B give B.
                        if (reportedCells.size() != 0) {
                            if (reportedCells.size() == 1) {
                                settings = reportedCells.get(0);
                            } else if (activeSimSlot == 0) {
                                settings = reportedCells.get(0);
                            } else if ((simNum != 2) || (activeSimSlot != 1)) {
                                // pick the cell whose network matches the SIM operator
                                Iterator<CellSettings> it = reportedCells.iterator();
                                while (it.hasNext()) {
                                    CellSettings cellSettings = it.next();
                                    if (cellSettings.mcc.equals(cellSettings.simMcc) &&
                                            cellSettings.mnc.equals(cellSettings.simMnc)) {
                                        settings = cellSettings;
                                        break;
                                    }
                                }
                            } else {
                                settings = reportedCells.get(1);
                            }
                        }
                    }
                    int lac = settings.lac;
                    b_2 constants2 = l1_2.a;
                    // When LAC and cell id are both -32768 at this point, the method returns here
                    // and skips the CellLocation fallbacks below.
                    if ((lac == -32768) && (settings.cellId == -32768)) {
                        return settings;
                    }
                }

                // A known LAC with cell id 0 is completed from the deprecated getCellLocation, but
                // only when that is a GsmCellLocation with the same LAC. A different LAC, or an
                // exception, sets the cell id to -32768, and any other location type leaves 0.
                // This branch always returns.
                if ((settings.lac >= 0) && (settings.cellId == 0L)) {
                    try {
                        CellLocation cellLocation = telephonyManager.getCellLocation();
                        if (cellLocation instanceof GsmCellLocation) {
                            if (((GsmCellLocation) cellLocation).getLac() == settings.lac) {
                                settings.setCellId(((GsmCellLocation) cellLocation).getCid());
                            } else {
                                settings.setCellId(-32768);
                            }
                        }
                    } catch (Exception e) {
                        LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "TelephonyManager.getCellLocation failure: " + e.getMessage(),
                                e);
                        b_2 constants2 = l1_2.a;
                        settings.setCellId(-32768);
                    }

                    return settings;
                }

                // Configurations with more than one SIM return here without the legacy fallback.
                if (simNum > 1) {
                    return settings;
                }

                // Legacy fallback, used before Lollipop or on 2G, when the cell list is null or
                // the LAC or cell id is still -32768. A negative SIM MNC first resets MCC and MNC
                // to -32768. A GsmCellLocation supplies LAC and CID, with PCI -32768 for 4G or PSC
                // for 3G, and sets generation to UNKNOWN. A CdmaCellLocation supplies the network
                // id and base station id, with generation CDMA. Failures, including a non-numeric
                // SIM MNC, are logged and skip the rest of the try block.
                if (((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || (RadioTechnology.fromNetworkType(networkType) == RadioTechnology._2G))
                        && ((cellInfos == null) || (settings.lac == -32768) || (settings.cellId == -32768))) {
                    try {
                        if (Integer.parseInt(settings.simMnc) < 0) {
                            settings.setMcc("-32768");
                            settings.setMnc("-32768");
                        }

                        CellLocation cellLocation = telephonyManager.getCellLocation();
                        if (cellLocation instanceof GsmCellLocation) {
                            settings.setLac(((GsmCellLocation) cellLocation).getLac());
                            settings.setCellId(((GsmCellLocation) cellLocation).getCid());
                            if (radioGeneration == RadioTechnology._4G) {
                                settings.setPci(-32768);
                            } else if (radioGeneration == RadioTechnology._3G) {
                                settings.setPsc(((GsmCellLocation) cellLocation).getPsc());
                            }
                            settings.generation = RadioTechnology.UNKNOWN;
                        } else if (cellLocation instanceof CdmaCellLocation) {
                            settings.setLac(((CdmaCellLocation) cellLocation).getNetworkId());
                            settings.setCellId(((CdmaCellLocation) cellLocation).getBaseStationId());
                            settings.generation = RadioTechnology.CDMA;
                        }
                    } catch (Exception e) {
                        LogRegistry.dispatch(LogLevel.INFO.level, "TUConnectionInformation", "TelephonyManager.getCellLocation failure: " + e.getMessage(), e);
                    }

                    // An MCC argument of -16384, the text used for CDMA, together with a
                    // non-negative MNC forces generation to CDMA, even when the GSM location path
                    // set UNKNOWN.
                    int parsedMcc = Integer.parseInt(mcc);
                    b_2 constants2 = l1_2.a;
                    if ((parsedMcc == -16384) && (Integer.parseInt(mnc) >= 0)) {
                        RadioTechnology currentGeneration = settings.generation;
                        RadioTechnology cdmaGeneration = RadioTechnology.CDMA;
                        if (currentGeneration != cdmaGeneration) {
                            settings.generation = cdmaGeneration;
                        }
                    }
                }
            }
        }

        return settings;
    }

    /**
     * Returns the SIM's carrier id, or its specific carrier id when specificCarrier is set, once
     * the running level reaches apiLevel; below that level the result is -16384. A null
     * TelephonyManager gives -32768. When the SIM is not ready, no query is made and the starting
     * -16384 is returned. A platform result of -1 becomes -32768. Example: SIM ready with carrier
     * id 1839 gives 1839, and -1 gives -32768.
     */
    @SuppressLint("NewApi")
    public static int getSimCarrierId(TelephonyManager telephonyManager, boolean specificCarrier, int apiLevel) {
        b_2 constants = l1_2.a;
        int sdkInt = Build.VERSION.SDK_INT;
        int simCarrierId = -16384;
        if (sdkInt >= apiLevel) {
            int invalidId = -32768;
            if (telephonyManager == null) {
                return -32768;
            }
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                simCarrierId = specificCarrier ? telephonyManager.getSimSpecificCarrierId() : telephonyManager.getSimCarrierId();
            }
            return simCarrierId != -1 ? simCarrierId : invalidId;
        }
        return -16384;
    }

    /**
     * From Q, returns the specific carrier name when the SIM is ready. A null manager, a SIM that
     * is not ready or a null name gives -32768. Below Q the result is -16384.
     */
    public static String getSimSpecificCarrierName(TelephonyManager telephonyManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String carrierName = "-32768";
            if (telephonyManager == null) {
                b_2 constants = l1_2.a;
                return "-32768";
            }
            CharSequence simCarrierName = null;
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                simCarrierName = telephonyManager.getSimSpecificCarrierIdName();
            }
            if (simCarrierName != null) {
                carrierName = simCarrierName.toString();
            } else {
                b_2 constants = l1_2.a;
            }
            return carrierName;
        }
        b_2 constants = l1_2.a;
        return "-16384";
    }

    /**
     * For a ready SIM, prefers the carrier id name from P (above O_MR1), then the SIM operator
     * name; a null or empty result gives -32768. An absent SIM gives -16384, and every other SIM
     * state gives -32768.
     */
    public static String getSimOperatorName(TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            b_2 constants = l1_2.a;
            return "-32768";
        }
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String simOperator = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && telephonyManager.getSimCarrierIdName() != null) {
                simOperator = telephonyManager.getSimCarrierIdName().toString();
            }
            if (simOperator == null) {
                simOperator = telephonyManager.getSimOperatorName();
            }
            if ((simOperator != null) && (!simOperator.equals(""))) {
                return simOperator;
            }
            b_2 constants = l1_2.a;
            return "-32768";
        }
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            b_2 constants = l1_2.a;
            return "-16384";
        }
        b_2 constants = l1_2.a;
        return "-32768";
    }

    /**
     * Returns the current cell list or null. On Q and later, when the app also targets Q or later,
     * the list comes from CellInfoCompat.requestCellInfo; otherwise it comes from getAllCellInfo.
     * A null TelephonyManager gives null, and any exception, such as a refused permission, is
     * logged and gives null.
     */
    @SuppressLint("MissingPermission")
    public static List<CellInfo> getCellInfos(Context context, TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return null;
        }
        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (a1_2.getTargetSdkVersion(context) >= Build.VERSION_CODES.Q)) {
                return CellInfoCompat.requestCellInfo(telephonyManager);
            }
            return telephonyManager.getAllCellInfo();
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Ex thrown in get cell infos #1: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reconciles the reported network type id with the generation of the cell actually found.
     * NR_5G becomes FIVEG_LTE when the cell is 4G and FIVEG_UNKNOWN when it is neither 4G nor 5G;
     * it stays NR_5G for a 5G cell. For other types, a known type whose generation disagrees with
     * a known detected generation becomes UNKNOWN. Example: an LTE type with a detected 3G cell
     * gives UNKNOWN's id, while an LTE type with an unknown generation is kept.
     */
    public static int resolveNetworkType(RadioTechnology detectedGeneration, int networkType) {
        if (networkType == NetworkType.NR_5G.getId()) {
            if (detectedGeneration == RadioTechnology._4G) {
                networkType = NetworkType.FIVEG_LTE.getId();
            } else if (detectedGeneration != RadioTechnology._5G) {
                networkType = NetworkType.FIVEG_UNKNOWN.getId();
            }
        } else {
            NetworkType unknownType = NetworkType.UNKNOWN;
            if ((networkType != unknownType.getId()) && (detectedGeneration != RadioTechnology.UNKNOWN)
                    && (RadioTechnology.fromNetworkType(NetworkType.fromNetworkType(networkType)) != detectedGeneration)) {
                networkType = unknownType.getId();
            }
        }
        return networkType;
    }

    /**
     * With phoneProperty.hasSubscriptionId set, the network type of that subscription is read through
     * SimProfile.invokeIntMethod. A null result gives 0, and a non-numeric result throws from parseInt.
     */
    public static int getDualSimNetworkType(TelephonyManager telephonyManager, SimProfile phoneProperty) {
        if (phoneProperty.hasSubscriptionId) {
            String sNetworkType = SimProfile.invokeIntMethod(telephonyManager, "getNetworkType", phoneProperty.subscriptionId);
            if (sNetworkType == null) {
                return 0;
            }
            return Integer.parseInt(sNetworkType);
        }
        // Without a subscription id, the type is read from PhoneProperty for the slot, passing the
        // isMediatek flag.
        return PhoneProperty.getNetworkType(phoneProperty.slotIndex, PhoneProperty.isMediatek());
    }

    /**
     * Returns the registered network's operator name, or -32768 for a null manager or an empty
     * name.
     */
    public static String getOperatorName(TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            b_2 constants = l1_2.a;
            return "-32768";
        }
        String operatorName = telephonyManager.getNetworkOperatorName();
        if (operatorName.equals("")) {
            b_2 constants = l1_2.a;
            return "-32768";
        }
        return operatorName;
    }

    /**
     * Chooses a subscription id: phoneProperty.subscriptionId when hasSubscriptionId is set, the stored
     * data subscription above M, and -1 otherwise. Below N with multi-SIM support and the same data and voice slot, the
     * plain TelephonyManager name is returned instead.
     */
    public static String getNetworkOperatorName(Context context, TelephonyManager telephonyManager, SimProfile phoneProperty) {
        int subId;
        if (phoneProperty.hasSubscriptionId) {
            subId = phoneProperty.subscriptionId;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            subId = PrefsStore.getSimConfiguration(context).dataSubscriptionId;
        } else {
            if (PrefsStore.getSimConfiguration(context).multiSimSupported) {
                SdkManager simConfiguration = PrefsStore.getSimConfiguration(context);
                if (simConfiguration.dataSlot == simConfiguration.voiceSlot) {
                    return getOperatorName(telephonyManager);
                }
            }
            subId = -1;
        }

        String networkName = "-32768";
        // Without a subscription id, the name comes from system properties. A negative slot gives
        // -32768 outright. Otherwise gsm.operator.alpha gives the first SIM's name. The second
        // name comes from gsm.operator.alpha2, or, when isMediatek is true, from the second half
        // of a comma-separated value or from gsm.operator.alpha.2. Slot 0 returns the first name
        // and any other slot returns the second.
        if (subId == -1) {
            boolean mediatek = PhoneProperty.isMediatek();
            int slot = phoneProperty.slotIndex;
            b_2 constants = l1_2.a;
            String secondaryAlpha;
            if (slot < 0) {
                secondaryAlpha = "-32768";
            } else {
                secondaryAlpha = "-32768";
                String primaryAlpha;
                String[] splitOperator = null;
                Exception failure = null;
                // on MediaTek devices the property may hold both SIM names separated by a comma
                try {
                    primaryAlpha = PhoneProperty.getSystemProperty("gsm.operator.alpha");
                    if (mediatek && primaryAlpha.contains(",")) {
                        splitOperator = primaryAlpha.split(",");
                        // Example: with isMediatek true and the property text A,B, the names are A
                        // and B. A value with three comma-separated parts keeps neither, and both
                        // end as -32768.
                        if (splitOperator.length == 2) {
                            primaryAlpha = splitOperator[0];
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                    primaryAlpha = "-32768";
                }
                // Each later step runs only if no earlier step failed. A failure is logged once
                // after the steps, and names not yet read stay -32768.
                if (failure == null) {
                    try {
                        if (!mediatek) {
                            secondaryAlpha = PhoneProperty.getSystemProperty("gsm.operator.alpha" + String.valueOf(2));
                        } else if (splitOperator == null) {
                            secondaryAlpha = PhoneProperty.getSystemProperty("gsm.operator.alpha.2");
                        } else if (splitOperator.length == 2) {
                            secondaryAlpha = splitOperator[1];
                        } else {
                            secondaryAlpha = "-32768";
                            primaryAlpha = "-32768";
                        }
                    } catch (Exception e) {
                        failure = e;
                        secondaryAlpha = "-32768";
                    }
                }
                if (failure == null) {
                    try {
                        // Empty property values are treated like missing ones and become -32768.
                        if (primaryAlpha.equals("")) {
                            primaryAlpha = "-32768";
                        }
                        if (secondaryAlpha.equals("")) {
                            secondaryAlpha = "-32768";
                        }
                    } catch (Exception e) {
                        failure = e;
                    }
                }
                if (failure != null) {
                    LogRegistry.dispatch(LogLevel.INFO.level, "TUPhoneProperty", "Exception in get properties #3", failure);
                }
                if (slot == 0) {
                    secondaryAlpha = primaryAlpha;
                }
            }
            if (secondaryAlpha.equals("")) {
                b_2 constants2 = l1_2.a;
            } else {
                networkName = secondaryAlpha;
            }
            return networkName;
        }
        // Per-subscription lookup through SimProfile.invokeIntMethod; a null or empty result gives -32768.
        String operatorName = SimProfile.invokeIntMethod(telephonyManager, "getNetworkOperatorName", subId);
        if (operatorName != null && !operatorName.equals("")) {
            networkName = operatorName;
        } else {
            b_2 constants = l1_2.a;
        }
        return networkName;
    }

    /**
     * True only when the active network is connected and is Wi-Fi, or Ethernet when
     * includeEthernet is set. A null context, a missing ConnectivityManager, no active network or
     * an exception gives false.
     */
    @SuppressLint("MissingPermission")
    public static boolean isOnWifi(Context context, boolean includeEthernet) {
        boolean isWiFi = false;
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                return false;
            }
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if ((info != null) && ((info.getType() == ConnectivityManager.TYPE_WIFI) || (includeEthernet && (info.getType() == ConnectivityManager.TYPE_ETHERNET)))
                    && info.isConnected()) {
                isWiFi = true;
            }
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Error recognize if on WIFI connection: " + e.getMessage(), e);
        }
        return isWiFi;
    }

    /**
     * Returns the SIM's group identifier level 1. Without telephonyPermission the result is
     * -16384. With it, a null manager or a null identifier gives -32768. When the SIM is not
     * ready, no query is made and the starting -16384 is returned.
     */
    @SuppressLint("MissingPermission")
    public static String getGroupIdLevel1(TelephonyManager tm, boolean telephonyPermission) {
        b_2 constants = l1_2.a;
        String groupIdLevel = "-16384";
        if (telephonyPermission) {
            String invalidValue = "-32768";
            if (tm == null) {
                return "-32768";
            }
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                groupIdLevel = tm.getGroupIdLevel1();
            }
            return groupIdLevel != null ? groupIdLevel : invalidValue;
        }
        return "-16384";
    }

    /**
     * The BSSID is reported only when on Wi-Fi, a1_2.collectWifiDetails is set and the permission check passes;
     * otherwise the result is -16384. A null BSSID, or 02:00:00:00:00:00 in any case, gives
     * -32768.
     */
    public static String getBssid(Context context, WifiInfo connectedWifiInfo) {
        // isOnWifi is evaluated first, so the collection flag and the permission are checked only
        // while on Wi-Fi. connectedWifiInfo must be non-null once all three hold.
        if (isOnWifi(context, false) && a1_2.collectWifiDetails && hasWifiInfoPermission(context)) {
            String bssId = connectedWifiInfo.getBSSID();
            if (bssId != null && !"02:00:00:00:00:00".equalsIgnoreCase(bssId)) {
                return bssId;
            }
            b_2 constants = l1_2.a;
            return "-32768";
        }
        b_2 constants = l1_2.a;
        return "-16384";
    }

    /**
     * Base64-encodes the information elements of a scan result, from R and only when the helper's
     * collectInformationElements is set; otherwise the result is []. The number of elements is
     * capped by maxInformationElements when that is positive and smaller than the count. Each
     * element's byte copy is capped by maxInformationElementBytes, where a value below 1 means no
     * cap. Example: 12 elements with caps of 5 and 16 keep the first 5, each cut to 16 bytes. An
     * element that fails is logged and left out.
     */
    public static String getInformationElements(ScanResult result) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && SdkState.getHelper().collectInformationElements) {
            ArrayList<InfoElements.InfoElement> elements = new ArrayList<>();
            int peInfowindowSize = result.getInformationElements().size();
            int configInfoElementWindowMaxSize = SdkState.getHelper().maxInformationElements;
            if (configInfoElementWindowMaxSize > 0 && configInfoElementWindowMaxSize < peInfowindowSize) {
                peInfowindowSize = configInfoElementWindowMaxSize;
            }
            int configInfoBytesWindowMaxSize = SdkState.getHelper().maxInformationElementBytes;
            if (configInfoBytesWindowMaxSize < 1) {
                configInfoBytesWindowMaxSize = Integer.MAX_VALUE;
            }
            for (int i = 0; i < peInfowindowSize; i++) {
                ScanResult.InformationElement element = result.getInformationElements().get(i);
                try {
                    byte[] elementBytes = new byte[Math.min(configInfoBytesWindowMaxSize, element.getBytes().remaining())];
                    element.getBytes().get(elementBytes);
                    // Base64.DEFAULT ends its output with a line break, which trim removes.
                    elements.add(new InfoElements.InfoElement(element.getId(), element.getIdExt(), Base64.encodeToString(elementBytes,
                            Base64.DEFAULT).trim()));
                } catch (Exception e) {
                    LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Exception decoding information element bytes " + e.getMessage(), e);
                }
            }
            return a1_2.formatInfoElements(elements);
        }
        b_2 constants = l1_2.a;
        return "[]";
    }

    /**
     * Above P and above N_MR1 the check goes to a1_2.hasLocationPermission with different flags. Earlier levels
     * refuse in a restricted app state and otherwise need a1_2.hasWifiStatePermission only when AppStateMonitor asks
     * for a permission check. Exceptions give false.
     */
    public static boolean hasWifiInfoPermission(Context context) {
        boolean permitted = false;
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt > Build.VERSION_CODES.P) {
                return a1_2.hasLocationPermission(context, true);
            }
            if (sdkInt > Build.VERSION_CODES.N_MR1) {
                return a1_2.hasLocationPermission(context, false);
            }
            if (AppStateMonitor.isBackgroundEligible(AppStateMonitor.backgroundState)) {
                return false;
            }
            if (AppStateMonitor.isInBackground(context) && !a1_2.hasWifiStatePermission(context)) {
                return permitted;
            }
            return true;
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Exception during check permission for WiFi Info " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Queried only above R and when a1_2.hasPhoneStatePermission or a1_2.dataAllowedWithoutPhoneState
     * holds; otherwise NOT_PERFORMED. An exception gives ERROR.
     */
    @SuppressLint("MissingPermission")
    public static int getMobileDataAllowed(Context context, TelephonyManager telephonyManager) {
        if (context == null) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Null Context passed to getMobileDataAllowed", null);
            return MobileDataState.NOT_PERFORMED.getCode();
        }
        // isDataConnectionAllowed exists from S, which is why the level test is above R.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.R) &&
                (a1_2.hasPhoneStatePermission(context) || a1_2.dataAllowedWithoutPhoneState)) {
            try {
                return telephonyManager.isDataConnectionAllowed() ? MobileDataState.ALLOWED.getCode() : MobileDataState.NOT_ALLOWED.getCode();
            } catch (Exception e) {
                LogRegistry.logException("TUConnectionInformation", e, "getMobileDataAllowed");
                return MobileDataState.ERROR.getCode();
            }
        }
        return MobileDataState.NOT_PERFORMED.getCode();
    }

    /**
     * Builds a bracketed, comma-separated list, without spaces, of the codes of every DataDisabledReason
     * reason for which data is disabled. No disabled reason gives '[]'. A failure on any reason
     * returns '[]' rather than a partial list.
     */
    @SuppressLint("MissingPermission")
    public static String getMobileDataDisabledReasons(Context context, TelephonyManager telephonyManager) {
        if (context == null) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Null Context passed to getMobileDataEnabledReasons", null);
            b_2 constants = l1_2.a;
            return "[]";
        }
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.R) &&
                (a1_2.hasPhoneStatePermission(context) || a1_2.dataAllowedWithoutPhoneState)) {
            try {
                StringBuilder builder = new StringBuilder("[");
                // The separator starts empty so the first code has no leading comma. Example:
                // reasons with codes 1 and 3 disabled give [1,3].
                String separator = "";
                for (DataDisabledReason reason : DataDisabledReason.values()) {
                    if (!telephonyManager.isDataEnabledForReason(reason.getPlatformReason())) {
                        builder.append(separator);
                        builder.append(reason.getCode());
                        separator = ",";
                    }
                }
                return builder.append("]").toString();
            } catch (Exception e) {
                LogRegistry.logException("TUConnectionInformation", e, "getMobileDataDisabledReasons");
                b_2 constants = l1_2.a;
                return "[]";
            }
        }
        b_2 constants = l1_2.a;
        return "[]";
    }

    /**
     * Decides whether a connection report is due and, if so, builds a ConnDetailsReporter for
     * Wi-Fi or mobile from the trigger result and queues it. A report is due only when the device
     * state is ready, the configured load, pending-count and power limits are met, and the last
     * report time plus the interval for the network kind and app state is below idleMs. The
     * reporter is returned even when it is not reportable, but it is queued only when it is. The
     * result is null when no report is due or the matching reportWifiConnections or
     * reportMobileConnections flag is off.
     */
    public static ConnDetailsReporter createConnectionReport(Context context, TestResult triggerSource, boolean isWifi,
                                                             boolean initialReportNormal, long idleMs) {
        boolean enabled = DeviceState.isReady();
        boolean shouldReport = false;
        if (enabled) {
            boolean initialized = SdkState.initialized;
            // A limit of 0 turns off the load and pending-count checks. With requirePowerState
            // set, any power state other than 1 blocks the report.
            boolean withinLimits = !((SdkState.getHelper().maxLoadLevel != 0 && SdkState.getHelper().maxLoadLevel < DeviceState.getLoadLevel())
                    || (SdkState.getHelper().maxPendingCount != 0 && SdkState.getHelper().maxPendingCount < DeviceState.pendingCount)
                    || (SdkState.getHelper().requirePowerState && DeviceState.getPowerState() != 1));
            // Example: a last Wi-Fi report at 1000 and a foreground Wi-Fi interval of 600 make a
            // report due only once idleMs exceeds 1600. The background intervals apply whenever
            // backgroundState is not FOREGROUND's code.
            if (withinLimits && (!isWifi
                    ? ConnDetailsReporter.getLastReportTime(context, isWifi)
                    + ((AppStateMonitor.backgroundState == AppState.FOREGROUND.getCode())
                    ? SdkState.getHelper().mobileReportIntervalForeground : SdkState.getHelper().mobileReportIntervalBackground)
                    < idleMs
                    : ConnDetailsReporter.getLastReportTime(context, isWifi)
                    + ((AppStateMonitor.backgroundState == AppState.FOREGROUND.getCode())
                    ? SdkState.getHelper().wifiReportIntervalForeground : SdkState.getHelper().wifiReportIntervalBackground)
                    < idleMs)) {
                shouldReport = true;
            }
        }
        ConnDetailsReporter connDetailsReporter = null;
        if (shouldReport && SdkState.getHelper().reportWifiConnections && isWifi) {
            // The Wi-Fi reporter takes triggerSource.networkName as its SSID and
            // triggerSource.carrier as its BSSID.
            String ssid = triggerSource.networkName;
            String bssid = triggerSource.carrier;
            connDetailsReporter = new ConnDetailsReporter(context, true, initialReportNormal, idleMs);
            connDetailsReporter.ssid = ssid;
            connDetailsReporter.bssid = bssid;
            if (!connDetailsReporter.isReportable) {
                return connDetailsReporter;
            }
            NetworkQueueController.enqueue(connDetailsReporter, "_CR_WIFI");
            LogRegistry.dispatch(LogLevel.INFO.level, "TUConnectionInformation", "Adding ConnectionDetailsReporterTagWiFi to queue.", null);
        } else if (shouldReport && SdkState.getHelper().reportMobileConnections && !isWifi) {
            // The mobile reporter's cell, area, MCC, MNC, technology and operator fields are
            // copied from the triggerSource fields named here, as they stand.
            long cellId = triggerSource.bytesSent;
            int lacTac = triggerSource.signalLevel;
            String mcc = triggerSource.ipAddress;
            String mnc = triggerSource.locationInfo;
            int technology = triggerSource.networkType;
            String operatorName = triggerSource.serverName;
            connDetailsReporter = new ConnDetailsReporter(context, false, initialReportNormal, idleMs);
            connDetailsReporter.cellId = cellId;
            connDetailsReporter.lacTac = lacTac;
            connDetailsReporter.mcc = mcc;
            connDetailsReporter.mnc = mnc;
            connDetailsReporter.technology = technology;
            connDetailsReporter.operatorName = operatorName;
            if (!connDetailsReporter.isReportable) {
                return connDetailsReporter;
            }
            NetworkQueueController.enqueue(connDetailsReporter, "_CR_MOBILE");
            LogRegistry.dispatch(LogLevel.INFO.level, "TUConnectionInformation", "Adding ConnectionDetailsReporterTagMobile to queue.", null);
        }
        return connDetailsReporter;
    }

    /**
     * Accepts 0 to 7 and the single value 99. For example, 7 and 99 pass, while 8 and -1 fail.
     */
    public static boolean isValidBitErrorRate(int ber) {
        return ((ber >= 0) && (ber <= 7)) || (ber == 99);
    }

    /**
     * Maps ringing to 1, off-hook to 2 and idle to 3. The result is 0 for other states, for
     * failures, and when the app targets above 30 without a1_2.hasPhoneStatePermission.
     */
    public static int getCallState(Context context) {
        // The target SDK is read from SdkState.context, while the permission is checked on the
        // context argument.
        int targetSdk = a1_2.getTargetSdkVersion(SdkState.context);
        int state = 0;
        if (targetSdk > 30 && !a1_2.hasPhoneStatePermission(context)) {
            return 0;
        }
        try {
            int callState = SignalMonitor.getInstance().getCallState();
            switch (callState) {
                case TelephonyManager.CALL_STATE_RINGING:
                    state = 1;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    state = 2;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    state = 3;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.ERROR.level, "TUConnectionInformation", "Error in getCallState method.", e);
        }
        return state;
    }

    /**
     * Reports 1 when VPN network info exists but is not connected, and 2 when it is connected.
     * Before Lollipop, without a ConnectivityManager, without VPN info or after an exception, the
     * result is 0.
     */
    public static int getVpnState(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }
        boolean connected;
        try {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn == null) {
                return 0;
            }
            NetworkInfo networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (networkInfo == null) {
                return 0;
            }
            connected = networkInfo.isConnected();
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Exception in getNetworkInfo.", e);
            return 0;
        }
        if (connected) {
            return 2;
        }
        return 1;
    }

    /**
     * Builds a new resolver on each call from SignalMonitor's current radio state snapshot.
     */
    @SuppressLint("MissingPermission")
    public static NrStateResolver getNrStateResolver(Context context) {
        RadioStateSnapshot cache = SignalMonitor.getInstance().getRadioState();
        return new NrStateResolver(cache, context);
    }

    /**
     * Combines the mobile data and data roaming settings into a DataRoamingState code. Each side is 1 for on,
     * 0 for off or -1 for unsupported. The code is computed only when phoneProperty.simState is 5;
     * otherwise the result is DATA_OFF_ROAMING_OFF. Both sides at -1, or an exception, give 0.
     */
    @SuppressLint("MissingPermission")
    public static int getDataRoamingState(Context context) {
        try {
            if (PrefsStore.getSimConfiguration(context).phoneProperty.simState != TelephonyManager.SIM_STATE_READY) {
                return DataRoamingState.DATA_OFF_ROAMING_OFF.getCode();
            }

            int mobileData;
            int dataRoamingEnabled;
            // From Q (above P), both settings come from TelephonyManager. A
            // TelephonyManagerException marks both as -1, which matches no case and ends at 0.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                try {
                    TelephonyManager telephonyManager = SignalMonitor.getInstance().getTelephonyManager();
                    mobileData = telephonyManager.isDataEnabled() ? 1 : 0;
                    dataRoamingEnabled = telephonyManager.isDataRoamingEnabled() ? 1 : 0;
                } catch (TelephonyManagerException e) {
                    mobileData = -1;
                    dataRoamingEnabled = -1;
                }
            } else {
                // Before Q, the roaming value is the stored phoneProperty.dataRoaming, and mobile
                // data is read by reflection through getMobileDataEnabled; any failure there marks
                // mobile data as -1. A stored roaming value other than -1, 0 or 1 matches no case
                // and also ends at 0.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                dataRoamingEnabled = PrefsStore.getSimConfiguration(context).phoneProperty.dataRoaming;
                try {
                    Method declaredMethod = connectivityManager.getClass().getDeclaredMethod("getMobileDataEnabled");
                    declaredMethod.setAccessible(true);
                    mobileData = ((Boolean) declaredMethod.invoke(connectivityManager)) ? 1 : 0;
                } catch (Exception e) {
                    mobileData = -1;
                }
            }

            if (mobileData == 1 && dataRoamingEnabled == -1) {
                return DataRoamingState.DATA_ON_ROAMING_UNSUPPORTED.getCode();
            }
            if (mobileData == 0 && dataRoamingEnabled == -1) {
                return DataRoamingState.DATA_OFF_ROAMING_UNSUPPORTED.getCode();
            }
            if (mobileData == 1 && dataRoamingEnabled == 0) {
                return DataRoamingState.DATA_ON_ROAMING_OFF.getCode();
            }
            if (mobileData == 0 && dataRoamingEnabled == 0) {
                return DataRoamingState.DATA_OFF_ROAMING_OFF.getCode();
            }
            if (mobileData == 1 && dataRoamingEnabled == 1) {
                return DataRoamingState.DATA_ON_ROAMING_ON.getCode();
            }
            if (mobileData == 0 && dataRoamingEnabled == 1) {
                return DataRoamingState.DATA_OFF_ROAMING_ON.getCode();
            }
            if (mobileData == -1 && dataRoamingEnabled == 0) {
                return DataRoamingState.DATA_UNSUPPORTED_ROAMING_OFF.getCode();
            }
            if (mobileData == -1 && dataRoamingEnabled == 1) {
                return DataRoamingState.DATA_UNSUPPORTED_ROAMING_ON.getCode();
            }
        } catch (Exception ex) {
            LogRegistry.dispatch(LogLevel.ERROR.level, "TUConnectionInformation", "Ex thrown while accessing TM.", ex);
        }
        return 0;
    }

    /**
     * Returns 2 when tethering appears active, 1 when it does not and 0 when it cannot be told.
     * The sticky TETHER_STATE_CHANGED broadcast is read first: a non-empty tetherArray or
     * activeArray gives 2, otherwise 1. Without that intent, or if reading it fails, from Lollipop
     * any network with the DUN capability gives 2, and none gives 1.
     */
    public static int getTetheringState(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
            // Registering a null receiver returns the last sticky intent for the filter without
            // leaving a registration behind.
            Intent thisIntent = context.registerReceiver(null, intentFilter);
            if (thisIntent != null) {
                List<String> tetherArray = thisIntent.getExtras().getStringArrayList("tetherArray");
                List<String> activeArray = thisIntent.getExtras().getStringArrayList("activeArray");
                if ((tetherArray == null) || (tetherArray.size() <= 0)) {
                    if ((activeArray != null) && (activeArray.size() > 0)) {
                        return 2;
                    }
                    return 1;
                }
                return 2;
            }
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Failing to reg receiver.", e);
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conn == null) {
                    return 0;
                }
                Network[] networks = conn.getAllNetworks();
                if (networks == null) {
                    return 0;
                }

                for (Network network : networks) {
                    NetworkCapabilities caps = conn.getNetworkCapabilities(network);
                    // A network with null capabilities ends the scan with 0, even if a later
                    // network has DUN.
                    if (caps == null) {
                        return 0;
                    }
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_DUN)) {
                        return 2;
                    }
                }
                return 1;
            }
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.ERROR.level, "TUConnectionInformation", "Ex accessing ConnectivityManager.", e);
        }
        return 0;
    }

    /**
     * Returns 1 when airplane mode is off, 2 when it is on and 0 when the setting cannot be read.
     * A missing setting counts as off through the default of 0.
     */
    public static int getAirplaneModeState(Context context) {
        int set = 0;
        try {
            set = Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", 0) == 0 ? 1 : 2;
        } catch (Exception e) {
            // state stays undetermined
        }
        return set;
    }

    /**
     * Returns the SIM's MCC and MNC as two strings. The resource configuration gives a first value
     * when both codes are non-zero, with an MNC of 65535 turned into 0. A ready SIM then overrides
     * it with getSimOperator split after three characters, for example 310260 into 310 and 260. An
     * exception returns whatever had been set so far, starting from -32768.
     */
    public static String[] getSimMccMnc(Context context, TelephonyManager telephonyManager) {
        b_2 constants = l1_2.a;
        String[] mccMnc = {"-32768", "-32768"};
        try {
            if (context != null) {
                // Operator provided by get resource field (MCC MNC)
                int mcc = context.getResources().getConfiguration().mcc;
                int mnc = context.getResources().getConfiguration().mnc;
                if ((mcc != 0) && (mnc != 0)) {
                    mccMnc[0] = String.valueOf(mcc);
                    mccMnc[1] = String.valueOf(mnc == 65535 ? 0 : mnc);
                }
            }
            if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                // Operator provided by sim
                String simOperator = telephonyManager.getSimOperator();
                // Operator text shorter than three characters leaves the configuration values, or
                // the defaults, in place.
                if (simOperator != null && simOperator.length() >= 3) {
                    mccMnc[0] = simOperator.substring(0, 3);
                    mccMnc[1] = simOperator.substring(3);
                }
                return mccMnc;
            }
            // A SIM that is not ready, or a null manager, gives -16384 for both codes, discarding
            // any configuration values.
            mccMnc[0] = "-16384";
            mccMnc[1] = "-16384";
            return mccMnc;
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Get SIM MCC MNC exception: " + e.getMessage(), e);
            return mccMnc;
        }
    }

    /**
     * Returns the registered network's MCC and MNC, both -32768 by default. The operator text is
     * split after three characters, for example 23415 into 234 and 15. Text that is null, shorter
     * than four characters or the word null leaves the defaults. For a CDMA-family type on a CDMA
     * phone with hasPhoneStatePermission, the MCC becomes -16384 and the MNC the CdmaCellLocation
     * system id. phoneProperty is read only in the dual-SIM branch, so it may be null otherwise.
     */
    public static String[] getNetworkMccMnc(TelephonyManager telephonyManager, boolean hasPhoneStatePermission, NetworkType networkType,
                                            boolean isDualSim, SimProfile phoneProperty) {
        b_2 constants = l1_2.a;
        String[] mccMnc = {"-32768", "-32768"};
        try {
            int sdkInt;
            String network;
            // Dual SIM below P reads the per-phone operator through SimProfile.invokeIntMethod. Below LOLLIPOP_MR1 it
            // uses the property-based helper instead.
            if (isDualSim && (sdkInt = Build.VERSION.SDK_INT) < Build.VERSION_CODES.P) {
                if (isDualSim && sdkInt < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return PhoneProperty.getNetworkOperatorMccMnc(phoneProperty, PhoneProperty.isMediatek());
                }
                network = SimProfile.invokeIntMethod(telephonyManager, "getNetworkOperatorForPhone", phoneProperty.slotIndex);
            } else {
                network = telephonyManager.getNetworkOperator();
            }
            // isCdmaTechnology includes TD_SCDMA, but this branch also requires a CDMA phone type.
            if (isCdmaTechnology(networkType) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)) {
                if (hasPhoneStatePermission) {
                    try {
                        CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
                        mccMnc[0] = "-16384";
                        if (cdmaCellLocation != null) {
                            mccMnc[1] = String.valueOf(cdmaCellLocation.getSystemId());
                        }
                    } catch (Exception e) {
                        LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Get network CDMA MCCMNC exception: " + e.getMessage(),
                                e);
                    }
                }
            } else {
                if ((network == null) || (network.length() < 4) || network.equals("null")) {
                    return mccMnc;
                }
                mccMnc[0] = network.substring(0, 3);
                mccMnc[1] = network.substring(3);
                // Each part is kept only when a1_2.readingOrInvalid of its integer value is
                // non-negative, and becomes -32768 otherwise. Text that does not parse throws, and
                // the catch resets both parts.
                mccMnc[0] = a1_2.readingOrInvalid(Integer.parseInt(mccMnc[0])) >= 0 ? mccMnc[0] : "-32768";
            }
            String mncString;
            if (a1_2.readingOrInvalid(Integer.parseInt(mccMnc[1])) >= 0) {
                mncString = mccMnc[1];
            } else {
                b_2 constants2 = l1_2.a;
                mncString = "-32768";
            }
            mccMnc[1] = mncString;
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Get network MCCMNC exception: " + e.getMessage(), e);
            b_2 constants2 = l1_2.a;
            mccMnc = new String[]{"-32768", "-32768"};
        }
        return mccMnc;
    }

    /**
     * True only when the active network is connected and of TYPE_MOBILE; the other mobile types,
     * such as MMS, do not count here, unlike in getConnectivityState. Failures, including a null
     * context, give false.
     */
    @SuppressLint("MissingPermission")
    public static boolean isOnMobile(Context context) {
        boolean retval = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                return false;
            }
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    && networkInfo.isConnected()) {
                retval = true;
            }
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Error verify if on Mobile: " + e.getMessage(), e);
        }
        return retval;
    }

    /**
     * Classifies the connection. A connected active network is mapped by type, with roaming
     * variants for mobile and Wi-Fi. Otherwise a mobile subscription with airplane mode not on
     * counts as call-service-only when the service state is 0, the network type is non-zero, or
     * the network MCC is valid. It counts as NO_SERVICE when phoneProperty.simState is 5 and the service
     * state is 1.
     */
    public static ConnectionType getConnectivityState(Context context) {
        if (context == null) {
            return ConnectionType.UNKNOWN;
        }
        TelephonyManager telephonyManager;
        try {
            telephonyManager = SignalMonitor.getInstance().getTelephonyManager();
        } catch (TelephonyManagerException e) {
            return ConnectionType.UNKNOWN;
        }

        // Mobile service is assumed when a phone radio exists and the stored MCC or MNC of the
        // active SIM parses to a non-negative number.
        boolean hasMobileData = (telephonyManager != null)
                && (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                && ((Integer.parseInt(PrefsStore.getActivePhoneProperty(context).mcc) >= 0)
                || (Integer.parseInt(PrefsStore.getActivePhoneProperty(context).mnc) >= 0));
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return ConnectionType.UNKNOWN;
        }
        NetworkInfo info;
        try {
            info = connManager.getActiveNetworkInfo();
        } catch (Exception unusedEx) {
            return ConnectionType.UNKNOWN;
        }

        if ((info != null) && info.isConnected()) {
            boolean isRoaming = info.isRoaming();
            // All the mobile types map to MOBILE, WIMAX is grouped with Wi-Fi, and any other
            // connected type, such as VPN, gives NONE.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    return isRoaming ? ConnectionType.MOBILE_ROAMING : ConnectionType.MOBILE;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    return isRoaming ? ConnectionType.WIFI_ROAMING : ConnectionType.WIFI;
                case ConnectivityManager.TYPE_ETHERNET:
                    return ConnectionType.ETHERNET;
                default:
                    return ConnectionType.NONE;
            }
        }

        // getAirplaneModeState returns 2 only when airplane mode is on, so an unreadable setting,
        // returned as 0, counts as not on.
        if (hasMobileData && (getAirplaneModeState(context) != 2)) {
            boolean isDualSim = PrefsStore.isDualSim(context);
            // Location permission serves as the phone-state flag passed to getNetworkMccMnc.
            // Without it, the CDMA branch there leaves both codes at -32768.
            boolean telephonyPermission = a1_2.hasLocationPermission(context, true);
            boolean isNwRoaming = telephonyManager.isNetworkRoaming();
            int nwType = getNetworkType(context, telephonyManager);
            int serviceState = getNrStateResolver(context).serviceState;
            String nwMcc = getNetworkMccMnc(telephonyManager, telephonyPermission, NetworkType.fromCode(nwType),
                    isDualSim, PrefsStore.getActivePhoneProperty(context))[0];
            // Example: no connected network, service state 0 and no roaming give
            // CALL_SERVICE_ONLY. An MCC text of -32768 fails the last test.
            if ((serviceState == 0) || (nwType != 0) || (Integer.parseInt(nwMcc) >= 0)) {
                return isNwRoaming ? ConnectionType.CALL_SERVICE_ONLY_ROAMING : ConnectionType.CALL_SERVICE_ONLY;
            }
            if ((PrefsStore.getActivePhoneProperty(context).simState == TelephonyManager.SIM_STATE_READY) && (serviceState == 1)) {
                return ConnectionType.NO_SERVICE;
            }
        }
        return ConnectionType.NONE;
    }

    /**
     * Produces one CellMeasurementSettings for the current connection. NONE, UNKNOWN and ETHERNET
     * return a fresh object untouched. For Wi-Fi it reads link speeds and RSSI from the connected
     * network. For mobile it delegates to the single- or dual-SIM path when cellId and lacTac are
     * known, then range-checks the results. The RSSI check at the end applies to both, and any
     * exception is logged and the object is returned as far as it was filled.
     */
    public static CellMeasurementSettings getSignalMeasurement(Context context, ConnectionType connectivityState,
                                                               NetworkType lastSeenNetworkTechnology, TelephonyManager telephonyManager,
                                                               List<CellInfo> cellInfoList, NrStateResolver nrStateResolver,
                                                               long subscriptionId, long cellId, int lacTac) {
        CellMeasurementSettings settings = new CellMeasurementSettings();
        if ((connectivityState != ConnectionType.NONE) && (connectivityState != ConnectionType.UNKNOWN)
                && (connectivityState != ConnectionType.ETHERNET)) {
            try {
                if (a1_2.isWifi(connectivityState)) {
                    // With a1_2.collectWifiDetails unset, Wi-Fi measurements are skipped entirely.
                    if (!a1_2.collectWifiDetails) {
                        return settings;
                    }
                    b_2 constants = l1_2.a;
                    // Wi-Fi readings start at -32768 and change only when Wi-Fi is enabled,
                    // connected and reporting connection info.
                    settings.rssi = -32768;
                    settings.linkSpeedDown = -32768;
                    settings.linkSpeedUp = -32768;
                    WifiStateManager wifiStateManager = WifiStateManager.getInstance(context.getApplicationContext());
                    if ((wifiStateManager != null) && wifiStateManager.isWifiEnabled() && isOnWifi(context, false)) {
                        WifiInfo connectedWifiInfo = wifiStateManager.getConnectionInfo();
                        if (connectedWifiInfo != null) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { // Android10 can use both up and down values
                                settings.linkSpeedUp = connectedWifiInfo.getTxLinkSpeedMbps();
                                settings.linkSpeedDown = connectedWifiInfo.getRxLinkSpeedMbps();
                            } else {
                                // Before Q, only one link speed is read and stored as the upstream
                                // value, so linkSpeedDown stays -32768.
                                settings.linkSpeedUp = connectedWifiInfo.getLinkSpeed();
                            }
                            settings.rssi = connectedWifiInfo.getRssi();
                        }
                        // A negative upstream speed becomes -32768, as does a negative downstream
                        // speed other than -16384. An RSSI of -127 or lower becomes -32768, so
                        // -130 is discarded and -60 is kept.
                        if (settings.linkSpeedUp < 0) {
                            settings.linkSpeedUp = -32768;
                        }
                        int linkSpeedDown = settings.linkSpeedDown;
                        if (linkSpeedDown != -16384 && linkSpeedDown < 0) {
                            settings.linkSpeedDown = -32768;
                        }
                        if (settings.rssi <= -127) {
                            settings.rssi = -32768;
                        }
                    }
                } else {
                    b_2 constants = l1_2.a;
                    // Mobile measurements need a known serving cell. With cellId or lacTac at
                    // -32768 nothing is filled, and only the final RSSI check runs on the
                    // constructor's values.
                    if ((cellId != -32768) && (lacTac != -32768)) {
                        if (telephonyManager != null) {
                            if (PrefsStore.isDualSim(context)) {
                                populateDualSimSignal(context, settings, telephonyManager, cellInfoList, lastSeenNetworkTechnology, nrStateResolver,
                                        cellId, lacTac, subscriptionId);
                            } else {
                                populateSingleSimSignal(context, settings, telephonyManager, cellInfoList, lastSeenNetworkTechnology, nrStateResolver,
                                        subscriptionId, cellId, lacTac);
                            }
                        }
                        // Range checks after filling, each leaving -16384 alone: ASU 0..99, level
                        // 0..4 and timing advance 0..1282. Example: a level of 5 becomes -32768.
                        int asuLevel = settings.asuLevel;
                        if (asuLevel != -16384 && !((asuLevel >= 0) && (asuLevel <= 99))) {
                            settings.asuLevel = -32768;
                        }
                        int level = settings.level;
                        if (level != -16384 && ((level < 0) || (level > 4))) {
                            settings.level = -32768;
                        }
                        int timingAdvance = settings.timingAdvance;
                        if (timingAdvance != -16384 && !((timingAdvance >= 0) && (timingAdvance <= 1282))) {
                            settings.timingAdvance = -32768;
                        }
                        int rsrp = settings.rsrp;
                        // The LTE group is checked only when RSRP is not -16384. RSRP, RSRQ and
                        // CQI then go through the CellMeasurementSettings validators, and RSSNR
                        // must lie in -200..300.
                        if (rsrp != -16384) {
                            if (!CellMeasurementSettings.isValidRsrp(rsrp)) {
                                settings.rsrp = -32768;
                            }
                            if (!CellMeasurementSettings.isValidRsrq(settings.rsrq)) {
                                settings.rsrq = -32768;
                            }
                            int rssnr = settings.rssnr;
                            if (!((rssnr >= -200) && (rssnr <= 300))) {
                                settings.rssnr = -32768;
                            }
                            if (!CellMeasurementSettings.isValidCqi(settings.cqi)) {
                                settings.cqi = -32768;
                            }
                        }
                    }
                }
                int rssi = settings.rssi;
                // Final RSSI range is -160..-1 for both Wi-Fi and mobile, with -16384 left alone.
                // Example: 0 and -170 become -32768, and -95 is kept.
                if (rssi != -16384 && ((rssi < -160) || (rssi > -1))) {
                    settings.rssi = -32768;
                }
            } catch (Exception e) {
                LogRegistry.dispatch(LogLevel.ERROR.level, "TUConnectionInformation", "Exception while getting RSSI.", e);
            }
        }
        return settings;
    }

    /**
     * Adds NR SS values on top of LTE values already in settings. The NR signal comes from the
     * cell that findNrCellInfo picks. Without one, and only when the snapshot holds more than one
     * per-technology entry, the snapshot's first NR entry is used. populateNrSignal runs in
     * partial mode, which writes only SS RSRP, RSRQ and SINR, so the locatedRegisterCell argument
     * has no effect here. Exceptions are logged.
     */
    public static void populateNrNsaSignal(CellMeasurementSettings settings, SignalStrength signalStrength,
                                           String lastSeenSsString, List<CellInfo> cellInfoList) {
        try {
            CellInfoNr nrCellInfo = findNrCellInfo(cellInfoList);
            CellSignalStrengthNr cellSignalStrengthNr;
            if (nrCellInfo != null) {
                cellSignalStrengthNr = (CellSignalStrengthNr) nrCellInfo.getCellSignalStrength();
            } else {
                cellSignalStrengthNr = null;
            }

            if ((cellSignalStrengthNr == null) && (signalStrength != null) &&
                    (signalStrength.getCellSignalStrengths().size() > 1)) {
                Iterator<CellSignalStrength> it = signalStrength.getCellSignalStrengths().iterator();
                while (it.hasNext()) {
                    CellSignalStrength cellSignalStrength = it.next();
                    if (cellSignalStrength instanceof CellSignalStrengthNr) {
                        cellSignalStrengthNr = (CellSignalStrengthNr) cellSignalStrength;
                        break;
                    }
                }
            }

            if (cellSignalStrengthNr != null) {
                populateNrSignal(settings, cellSignalStrengthNr, lastSeenSsString == null, false);
            }
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.ERROR.level, "TUConnectionInformation", "Error while populating NR NSA signal strength vales: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the last NR cell in list order whose MCC and MNC, joined as mcc|mnc, equal
     * SdkState.registeredPlmn, for example 310|260. Registration status is not checked. A null or
     * empty list, or no match, gives null.
     */
    @SuppressLint("NewApi")
    public static CellInfoNr findNrCellInfo(List<CellInfo> cellInfoList) {
        CellInfoNr cellInfoNr = null;
        if (cellInfoList != null && !cellInfoList.isEmpty()) {
            for (CellInfo cellInfo : cellInfoList) {
                if (cellInfo instanceof CellInfoNr) {
                    CellInfoNr nr = (CellInfoNr) cellInfo;
                    CellIdentityNr cellIdentityNr = (CellIdentityNr) nr.getCellIdentity();
                    if ((cellIdentityNr.getMccString() + "|" + cellIdentityNr.getMncString()).equals(SdkState.registeredPlmn)) {
                        cellInfoNr = nr;
                    }
                }
            }
        }
        return cellInfoNr;
    }

    /**
     * Sets rssi to -32768, works out the current network type and, if that agrees with
     * lastSeenTech, fills settings through populateSignalStrength with the snapshot for
     * subscriptionId. From N, the type comes from getNetworkType. Earlier, it comes from the
     * active network's subtype when that network is mobile, and from getDualSimNetworkType
     * otherwise. A lastSeenTech of FIVEG_LTE or FIVEG_UNKNOWN skips the comparison, and any other
     * mismatch is logged and leaves all fields but rssi untouched.
     */
    @SuppressLint("MissingPermission")
    public static void populateDualSimSignal(Context context, CellMeasurementSettings settings, TelephonyManager telephonyManager,
                                             List<CellInfo> cellInfoList, NetworkType lastSeenTech, NrStateResolver nrStateResolver,
                                             long cellId, int lacTac, long subscriptionId) {
        b_2 constants = l1_2.a;
        settings.rssi = -32768;
        try {
            NetworkType defaultTech = NetworkType.UNKNOWN;
            NetworkType nwNetworkType;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                nwNetworkType = NetworkType.fromCode(getNetworkType(context, telephonyManager));
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo;
                if (connectivityManager != null) {
                    activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                } else {
                    activeNetworkInfo = null;
                }
                int subtype;
                if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    subtype = activeNetworkInfo.getSubtype();
                } else {
                    subtype = 0;
                }
                nwNetworkType = NetworkType.fromCode(subtype == 0
                        ? getDualSimNetworkType(telephonyManager, PrefsStore.getActivePhoneProperty(context)) : subtype);
            }
            // The snapshot is fetched before the type check, unlike in the single-SIM path.
            SignalStrength signalStrength = SignalMonitor.getInstance().getSignalStrength(subscriptionId);
            if ((nwNetworkType != lastSeenTech)
                    && (lastSeenTech != NetworkType.FIVEG_LTE) && (lastSeenTech != NetworkType.FIVEG_UNKNOWN)) {
                LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Technology mismatch in rssi for dual SIM tech=" +
                        nwNetworkType + " lastSeenTech=" + lastSeenTech, null);
                return;
            }
            populateSignalStrength(settings, lastSeenTech, cellInfoList, nrStateResolver, cellId, lacTac, signalStrength);
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Error to retrieve RSSI: " + e.getMessage(), e);
        }
    }

    /**
     * Single-SIM counterpart of populateDualSimSignal. The current type always comes from
     * getNetworkType, and the snapshot for subscriptionId is fetched only after the type check
     * passes.
     */
    @SuppressLint("MissingPermission")
    public static void populateSingleSimSignal(Context context, CellMeasurementSettings settings, TelephonyManager telephonyManager,
                                               List<CellInfo> cellInfoList, NetworkType lastSeenTech, NrStateResolver nrStateResolver,
                                               long subscriptionId, long cellId, int lacTac) {
        b_2 constants = l1_2.a;
        settings.rssi = -32768;
        try {
            NetworkType nwNetworkType = NetworkType.fromCode(getNetworkType(context, telephonyManager));
            if ((nwNetworkType != lastSeenTech)
                    && (lastSeenTech != NetworkType.FIVEG_LTE) && (lastSeenTech != NetworkType.FIVEG_UNKNOWN)) {
                LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Technology mismatch in rssi for single SIM tech=" +
                        nwNetworkType + " lastSeenTech=" + lastSeenTech, null);
                settings.rssi = -32768;
                return;
            }
            populateSignalStrength(settings, lastSeenTech, cellInfoList, nrStateResolver, cellId, lacTac,
                    SignalMonitor.getInstance().getSignalStrength(subscriptionId));
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Error to retrieve Signal Strength: " + e.getMessage(), e);
        }
    }

    /**
     * From Q on, an app targeting Q or later without a1_2.hasPhoneStatePermission reads the type through PhoneProperty
     * instead of TelephonyManager.
     */
    @SuppressLint("MissingPermission")
    public static int getNetworkType(Context context, TelephonyManager telephonyManager) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (a1_2.getTargetSdkVersion(context) >= Build.VERSION_CODES.Q)
                && !a1_2.hasPhoneStatePermission(context)) {
            return PhoneProperty.getNetworkType(PrefsStore.getActivePhoneProperty(context).slotIndex, PhoneProperty.isMediatek());
        }
        return telephonyManager.getNetworkType();
    }

    /**
     * Turns each cell in cellInfoList into a CellRecord with identity and signal fields, and
     * returns null for a null or empty list. Unregistered cells are dropped when
     * registeredCellsOnly is set, and shouldSkipCell drops cells with unusable identity unless
     * reportAllCells is set. Readings outside their valid ranges become -32768, and the list stops
     * at ten records. Each record's generation follows its CellInfo subtype, and TD-SCDMA and NR
     * are handled only from Q.
     */
    public static List<CellRecord> getCellRecords(Context context, long deviceTime, int deviceGeneration, NetworkType lastSeenTech,
                                                  TelephonyManager telephonyManager, List<CellInfo> cellInfoList) {
        if ((cellInfoList == null) || cellInfoList.isEmpty()) {
            return null;
        }

        List<CellRecord> cellRecordList = new ArrayList<>();
        // isCdma comes from the last seen network type and relaxes shouldSkipCell's MCC test for
        // every cell type, not only CDMA cells.
        boolean isCdma = isCdmaTechnology(lastSeenTech);
        for (CellInfo cellInfo : cellInfoList) {
            if (SdkState.getHelper().registeredCellsOnly && !cellInfo.isRegistered()) {
                continue;
            }
            int sdkInt = Build.VERSION.SDK_INT;
            if (cellInfo instanceof CellInfoLte) {
                String mcc;
                String mnc;
                CellInfoLte cellInfoX = (CellInfoLte) cellInfo;
                if (sdkInt > Build.VERSION_CODES.O_MR1) {
                    mcc = cellInfoX.getCellIdentity().getMccString();
                    mnc = cellInfoX.getCellIdentity().getMncString();
                } else {
                    mcc = String.valueOf(cellInfoX.getCellIdentity().getMcc());
                    mnc = String.valueOf(cellInfoX.getCellIdentity().getMnc());
                }
                long cellId = cellInfoX.getCellIdentity().getCi();
                int lacTac = cellInfoX.getCellIdentity().getTac();
                if (shouldSkipCell(isCdma, mcc, mnc, cellId, lacTac)) {
                    continue;
                }
                CellRecord cellRecord = new CellRecord(RadioTechnology._4G, cellId, lacTac, mcc, mnc,
                        cellInfo.isRegistered() ? 1 : 0);
                // A PCI of Integer.MAX_VALUE becomes -32768. The bandwidth is read from P with the
                // same replacement.
                int pci = cellInfoX.getCellIdentity().getPci();
                if (pci == Integer.MAX_VALUE) {
                    b_2 constants = l1_2.a;
                    pci = -32768;
                }
                cellRecord.pci = pci;
                if (sdkInt > Build.VERSION_CODES.O_MR1) {
                    int bandwidth = cellInfoX.getCellIdentity().getBandwidth();
                    if (bandwidth == Integer.MAX_VALUE) {
                        b_2 constants = l1_2.a;
                        bandwidth = -32768;
                    }
                    cellRecord.bandwidth = bandwidth;
                }
                setCellRecordConnectionStatus(cellRecord, cellInfo);
                if (sdkInt > Build.VERSION_CODES.M) {
                    cellRecord.setArfcn(cellInfoX.getCellIdentity().getEarfcn());
                }
                // From R, the band list, additional PLMNs and, when the identity carries them,
                // closed subscriber group details are added.
                if (sdkInt > Build.VERSION_CODES.Q) {
                    cellRecord.bands = a1_2.formatIntArray(cellInfoX.getCellIdentity().getBands());
                    cellRecord.setAdditionalPlmns(cellInfoX.getCellIdentity().getAdditionalPlmns());
                    ClosedSubscriberGroupInfo csgInfo = cellInfoX.getCellIdentity().getClosedSubscriberGroupInfo();

                    if (csgInfo != null) {
                        cellRecord.setCsgIdentity(csgInfo.getCsgIdentity());
                        cellRecord.setCsgIndicator(csgInfo.getCsgIndicator());
                        cellRecord.setHomeNodebName(csgInfo.getHomeNodebName());
                    }
                }

                CellSignalStrengthLte cellSignalStrengthLTE = cellInfoX.getCellSignalStrength();
                // RSSI is first the cell's getDbm; from Q (above P) it is replaced by getRssi
                // below.
                cellRecord.setRssi(cellSignalStrengthLTE.getDbm());
                cellRecord.setAsuLevel(cellSignalStrengthLTE.getAsuLevel());
                cellRecord.setLevel(cellSignalStrengthLTE.getLevel());
                cellRecord.setTimingAdvance(cellSignalStrengthLTE.getTimingAdvance());
                // From O (above N_MR1), CQI, RSRP and RSRQ are checked with the
                // CellMeasurementSettings validators, and RSSNR must lie in -200..300.
                if (sdkInt > Build.VERSION_CODES.N_MR1) {
                    int cqi = cellSignalStrengthLTE.getCqi();
                    if (!CellMeasurementSettings.isValidCqi(cqi)) {
                        b_2 constants = l1_2.a;
                        cqi = -32768;
                    }
                    cellRecord.cqi = cqi;
                    int rsrp = cellSignalStrengthLTE.getRsrp();
                    if (!CellMeasurementSettings.isValidRsrp(rsrp)) {
                        b_2 constants = l1_2.a;
                        rsrp = -32768;
                    }
                    cellRecord.rsrp = rsrp;
                    int rsrq = cellSignalStrengthLTE.getRsrq();
                    if (!CellMeasurementSettings.isValidRsrq(rsrq)) {
                        b_2 constants = l1_2.a;
                        rsrq = -32768;
                    }
                    cellRecord.rsrq = rsrq;
                    int rssnr = cellSignalStrengthLTE.getRssnr();
                    // When Build.HARDWARE contains the text tested here, in any letter case, RSSNR
                    // is stored as -32768 whatever the reading.
                    if (!Build.HARDWARE.toLowerCase().contains("exynos")) {
                        if ((rssnr < -200) || (rssnr > 300)) {
                            b_2 constants = l1_2.a;
                            rssnr = -32768;
                        }
                        cellRecord.rssnr = rssnr;
                    } else {
                        b_2 constants = l1_2.a;
                        cellRecord.rssnr = -32768;
                    }
                }

                if (sdkInt > Build.VERSION_CODES.P) {
                    cellRecord.setRssi(cellSignalStrengthLTE.getRssi());
                }
                // The CQI table index is read from S (above R) and passed through
                // a1_2.cqiIndexOrInvalid.
                if (sdkInt > Build.VERSION_CODES.R) {
                    cellRecord.cqiTableIndex = a1_2.cqiIndexOrInvalid(cellSignalStrengthLTE.getCqiTableIndex());
                }
                cellRecordList.add(cellRecord);
            } else if (cellInfo instanceof CellInfoWcdma) {
                String mcc;
                String mnc;
                CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                if (sdkInt > Build.VERSION_CODES.O_MR1) {
                    mcc = cellInfoWcdma.getCellIdentity().getMccString();
                    mnc = cellInfoWcdma.getCellIdentity().getMncString();
                } else {
                    mcc = String.valueOf(cellInfoWcdma.getCellIdentity().getMcc());
                    mnc = String.valueOf(cellInfoWcdma.getCellIdentity().getMnc());
                }
                long cellId = cellInfoWcdma.getCellIdentity().getCid();
                int lacTac = cellInfoWcdma.getCellIdentity().getLac();
                if (shouldSkipCell(isCdma, mcc, mnc, cellId, lacTac)) {
                    continue;
                }
                CellRecord cellRecord = new CellRecord(RadioTechnology._3G, cellId, lacTac, mcc, mnc,
                        cellInfo.isRegistered() ? 1 : 0);
                // A PSC outside 0..511 becomes -32768, so 512 is discarded.
                int psc = cellInfoWcdma.getCellIdentity().getPsc();
                if ((psc < 0) || (psc > 511)) {
                    b_2 constants = l1_2.a;
                    psc = -32768;
                }
                cellRecord.psc = psc;
                if (sdkInt > Build.VERSION_CODES.M) {
                    cellRecord.setArfcn(cellInfoWcdma.getCellIdentity().getUarfcn());
                }
                setCellRecordConnectionStatus(cellRecord, cellInfo);
                if (sdkInt > Build.VERSION_CODES.Q) {
                    cellRecord.setAdditionalPlmns(cellInfoWcdma.getCellIdentity().getAdditionalPlmns());
                    ClosedSubscriberGroupInfo csgInfo = cellInfoWcdma.getCellIdentity().getClosedSubscriberGroupInfo();

                    if (csgInfo != null) {
                        cellRecord.setCsgIdentity(csgInfo.getCsgIdentity());
                        cellRecord.setCsgIndicator(csgInfo.getCsgIndicator());
                        cellRecord.setHomeNodebName(csgInfo.getHomeNodebName());
                    }
                }
                CellSignalStrengthWcdma cellSignalStrengthWCDMA = cellInfoWcdma.getCellSignalStrength();
                // The WCDMA helpers parse the object's text on newer levels, so RSSI, Ec/No and
                // RSCP may carry -32768, or -16384 where the level is too old for that reading.
                cellRecord.setRssi(getWcdmaRssi(cellSignalStrengthWCDMA));
                cellRecord.ecNo = getWcdmaEcNo(cellSignalStrengthWCDMA);
                cellRecord.setRscp(getWcdmaRscp(cellSignalStrengthWCDMA));
                cellRecord.setAsuLevel(cellSignalStrengthWCDMA.getAsuLevel());
                cellRecord.setLevel(cellSignalStrengthWCDMA.getLevel());
                cellRecordList.add(cellRecord);
            } else if (cellInfo instanceof CellInfoGsm) {
                String mcc;
                String mnc;
                CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                if (sdkInt > Build.VERSION_CODES.O_MR1) {
                    mcc = cellInfoGsm.getCellIdentity().getMccString();
                    mnc = cellInfoGsm.getCellIdentity().getMncString();
                } else {
                    mcc = String.valueOf(cellInfoGsm.getCellIdentity().getMcc());
                    mnc = String.valueOf(cellInfoGsm.getCellIdentity().getMnc());
                }
                long cellId = cellInfoGsm.getCellIdentity().getCid();
                int lacTac = cellInfoGsm.getCellIdentity().getLac();
                if (shouldSkipCell(isCdma, mcc, mnc, cellId, lacTac)) {
                    continue;
                }
                CellRecord cellRecord = new CellRecord(RadioTechnology._2G, cellId, lacTac, mcc, mnc,
                        cellInfo.isRegistered() ? 1 : 0);
                if (sdkInt > Build.VERSION_CODES.M) {
                    cellRecord.setArfcn(cellInfoGsm.getCellIdentity().getArfcn());
                    // From N, the ARFCN is stored, and a BSIC outside 0..63 becomes -32768.
                    int bsic = cellInfoGsm.getCellIdentity().getBsic();
                    if ((bsic < 0) || (bsic > 63)) {
                        b_2 constants = l1_2.a;
                        bsic = -32768;
                    }
                    cellRecord.bsic = bsic;
                }

                setCellRecordConnectionStatus(cellRecord, cellInfo);
                if (sdkInt > Build.VERSION_CODES.Q) {
                    cellRecord.setAdditionalPlmns(((CellInfoGsm) cellInfo).getCellIdentity().getAdditionalPlmns());
                }

                CellSignalStrengthGsm cellSignalStrengthGSM = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                cellRecord.setRssi(cellSignalStrengthGSM.getDbm());
                cellRecord.setAsuLevel(cellSignalStrengthGSM.getAsuLevel());
                cellRecord.setLevel(cellSignalStrengthGSM.getLevel());

                if (sdkInt > Build.VERSION_CODES.P) {
                    // From Q, the bit error rate is stored, replaced by -32768 when
                    // isValidBitErrorRate rejects it.
                    int rxQual = cellSignalStrengthGSM.getBitErrorRate();
                    if (!isValidBitErrorRate(rxQual)) {
                        b_2 constants = l1_2.a;
                        rxQual = -32768;
                    }
                    cellRecord.bitErrorRate = rxQual;
                }

                if (sdkInt > Build.VERSION_CODES.N_MR1) {
                    cellRecord.setTimingAdvance(cellSignalStrengthGSM.getTimingAdvance());
                }
                cellRecordList.add(cellRecord);
            } else if (cellInfo instanceof CellInfoCdma) {
                b_2 constants = l1_2.a;
                CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                String systemId = String.valueOf(cellInfoCdma.getCellIdentity().getSystemId());
                long baseStationId = cellInfoCdma.getCellIdentity().getBasestationId();
                int networkId = cellInfoCdma.getCellIdentity().getNetworkId();
                // A CDMA cell is skipped when there is no TelephonyManager, which is needed below
                // for the network type; when shouldSkipCell rejects it with MCC -16384 and the
                // system id as MNC; or when base station, network and system ids are all 0.
                if ((telephonyManager == null)
                        || shouldSkipCell(isCdma, "-16384", systemId, baseStationId, networkId)
                        || ((baseStationId == 0L) && (networkId == 0) && (cellInfoCdma.getCellIdentity().getSystemId() == 0))) {
                    continue;
                }
                // CDMA records carry MCC -16384 and the system id as MNC, matching
                // applyCdmaIdentity.
                CellRecord cellRecord = new CellRecord(RadioTechnology.CDMA, baseStationId, networkId, "-16384", systemId,
                        cellInfo.isRegistered() ? 1 : 0);
                CellSignalStrengthCdma cellSignalStrengthCDMA = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                cellRecord.setRssi(cellSignalStrengthCDMA.getDbm());
                cellRecord.setAsuLevel(cellSignalStrengthCDMA.getAsuLevel());
                cellRecord.setLevel(cellSignalStrengthCDMA.getLevel());
                // The current network type decides between EVDO and CDMA Ec/Io. The EVDO SNR is
                // stored only when it lies in 0..8; otherwise the record keeps its default.
                NetworkType network = NetworkType.fromNetworkType(getNetworkType(context, telephonyManager));
                boolean hasEvdo = (network == NetworkType.EVDO0) || (network == NetworkType.EVDOA) || (network == NetworkType.EVDOB);
                if (hasEvdo) {
                    int evdoSnr = cellSignalStrengthCDMA.getEvdoSnr();
                    if ((evdoSnr >= 0) && (evdoSnr <= 8)) {
                        cellRecord.evdoSnr = evdoSnr;
                    }
                }

                int ecio = hasEvdo ? cellSignalStrengthCDMA.getEvdoEcio() : cellSignalStrengthCDMA.getCdmaEcio();
                // An Ec/Io of Integer.MAX_VALUE becomes -32768.
                if (ecio == Integer.MAX_VALUE) {
                    ecio = -32768;
                }
                cellRecord.ecio = ecio;
                setCellRecordConnectionStatus(cellRecord, cellInfo);
                cellRecordList.add(cellRecord);
            } else if (sdkInt > Build.VERSION_CODES.P && cellInfo instanceof CellInfoTdscdma) {
                CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma) cellInfo;
                String mcc = cellInfoTdscdma.getCellIdentity().getMccString();
                String mnc = cellInfoTdscdma.getCellIdentity().getMncString();
                long cellId = cellInfoTdscdma.getCellIdentity().getCid();
                int lacTac = cellInfoTdscdma.getCellIdentity().getLac();
                if (shouldSkipCell(isCdma, mcc, mnc, cellId, lacTac)) {
                    continue;
                }
                CellRecord cellRecord = new CellRecord(RadioTechnology.TD_SCDMA, cellId, lacTac, mcc, mnc,
                        cellInfo.isRegistered() ? 1 : 0);
                // A CPID outside 0..127 becomes -32768. The UARFCN is stored without a check.
                int cpid = cellInfoTdscdma.getCellIdentity().getCpid();
                if ((cpid < 0) || (cpid > 127)) {
                    b_2 constants = l1_2.a;
                    cpid = -32768;
                }
                cellRecord.cpid = cpid;
                cellRecord.setArfcn(cellInfoTdscdma.getCellIdentity().getUarfcn());
                setCellRecordConnectionStatus(cellRecord, cellInfo);
                if (sdkInt > Build.VERSION_CODES.Q) {
                    cellRecord.setAdditionalPlmns(cellInfoTdscdma.getCellIdentity().getAdditionalPlmns());
                    ClosedSubscriberGroupInfo csgInfo = cellInfoTdscdma.getCellIdentity().getClosedSubscriberGroupInfo();
                    if (csgInfo != null) {
                        cellRecord.setCsgIdentity(csgInfo.getCsgIdentity());
                        cellRecord.setCsgIndicator(csgInfo.getCsgIndicator());
                        cellRecord.setHomeNodebName(csgInfo.getHomeNodebName());
                    }
                }
                CellSignalStrengthTdscdma cellSignalStrengthTDSCDMA = cellInfoTdscdma.getCellSignalStrength();
                // RSSI goes through getSignalParam reflection, which handles this type from Q, the
                // same level this branch requires.
                cellRecord.setRssi(getSignalParam(null, cellSignalStrengthTDSCDMA, "getRssi"));
                cellRecord.setAsuLevel(cellSignalStrengthTDSCDMA.getAsuLevel());
                cellRecord.setLevel(cellSignalStrengthTDSCDMA.getLevel());
                int rscp;
                if (cellSignalStrengthTDSCDMA.getRscp() == Integer.MAX_VALUE) {
                    b_2 constants = l1_2.a;
                    rscp = -32768;
                } else {
                    rscp = cellSignalStrengthTDSCDMA.getRscp();
                }
                cellRecord.setRscp(rscp);
                cellRecordList.add(cellRecord);
            } else if (sdkInt > Build.VERSION_CODES.P && cellInfo instanceof CellInfoNr) {
                CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
                String mcc = ((CellIdentityNr) cellInfoNr.getCellIdentity()).getMccString();
                String mnc = ((CellIdentityNr) cellInfoNr.getCellIdentity()).getMncString();
                long cellId = ((CellIdentityNr) cellInfoNr.getCellIdentity()).getNci();
                int lacTac = ((CellIdentityNr) cellInfoNr.getCellIdentity()).getTac();
                if (shouldSkipCell(isCdma, mcc, mnc, cellId, lacTac)) {
                    continue;
                }
                CellRecord cellRecord = new CellRecord(RadioTechnology._5G, cellId, lacTac, mcc, mnc,
                        cellInfo.isRegistered() ? 1 : 0);
                int pci = ((CellIdentityNr) cellInfoNr.getCellIdentity()).getPci();
                if (pci == Integer.MAX_VALUE) {
                    b_2 constants = l1_2.a;
                    pci = -32768;
                }
                cellRecord.pci = pci;
                cellRecord.setArfcn(((CellIdentityNr) cellInfoNr.getCellIdentity()).getNrarfcn());
                setCellRecordConnectionStatus(cellRecord, cellInfo);
                if (sdkInt > Build.VERSION_CODES.Q) {
                    cellRecord.bands = a1_2.formatIntArray(((CellIdentityNr) cellInfoNr.getCellIdentity()).getBands());
                    cellRecord.setAdditionalPlmns(((CellIdentityNr) cellInfoNr.getCellIdentity()).getAdditionalPlmns());
                }
                CellSignalStrengthNr cellSignalStrengthNR = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
                cellRecord.setRssi(cellSignalStrengthNR.getDbm());
                cellRecord.setAsuLevel(cellSignalStrengthNR.getAsuLevel());
                cellRecord.setLevel(cellSignalStrengthNR.getLevel());

                // NR ranges: CSI RSRP, CSI RSRQ and SS RSRP use the shared validators. CSI SINR
                // must lie in -23..23, SS RSRQ in -43..20 and SS SINR in -23..40. Example: an SS
                // SINR of 41 becomes -32768.
                int csiRsrp = cellSignalStrengthNR.getCsiRsrp();
                if (!CellMeasurementSettings.isValidRsrp(csiRsrp)) {
                    b_2 constants = l1_2.a;
                    csiRsrp = -32768;
                }
                cellRecord.csiRsrp = csiRsrp;
                int csiRsrq = cellSignalStrengthNR.getCsiRsrq();
                if (!CellMeasurementSettings.isValidRsrq(csiRsrq)) {
                    b_2 constants = l1_2.a;
                    csiRsrq = -32768;
                }
                cellRecord.csiRsrq = csiRsrq;
                int csiSinr = cellSignalStrengthNR.getCsiSinr();
                if (!((csiSinr >= -23) && (csiSinr <= 23))) {
                    b_2 constants = l1_2.a;
                    csiSinr = -32768;
                }
                cellRecord.csiSinr = csiSinr;
                int ssRsrp = cellSignalStrengthNR.getSsRsrp();
                if (!CellMeasurementSettings.isValidRsrp(ssRsrp)) {
                    b_2 constants = l1_2.a;
                    ssRsrp = -32768;
                }
                cellRecord.ssRsrp = ssRsrp;
                int ssRsrq = cellSignalStrengthNR.getSsRsrq();
                if (!((ssRsrq >= -43) && (ssRsrq <= 20))) {
                    b_2 constants = l1_2.a;
                    ssRsrq = -32768;
                }
                cellRecord.ssRsrq = ssRsrq;
                int ssSinr = cellSignalStrengthNR.getSsSinr();
                if ((ssSinr < -23) || (ssSinr > 40)) {
                    b_2 constants = l1_2.a;
                    ssSinr = -32768;
                }
                cellRecord.ssSinr = ssSinr;
                if (sdkInt > Build.VERSION_CODES.R) {
                    cellRecord.csiCqiTableIndex = a1_2.cqiIndexOrInvalid(cellSignalStrengthNR.getCsiCqiTableIndex());
                    // The CQI report list is turned into text with all whitespace removed, so [7,
                    // 9] becomes [7,9].
                    cellRecord.csiCqiReport = cellSignalStrengthNR.getCsiCqiReport().toString().replaceAll("\\s+", "");
                }
                cellRecordList.add(cellRecord);
            }
            // The size is checked after each cell, so at most ten records are returned, and
            // skipped cells do not count toward them.
            if (cellRecordList.size() == 10) {
                return cellRecordList;
            }
        }
        return cellRecordList;
    }

    /**
     * True for CDMA, XRTT, EHRPD, EVDO0, EVDOA, EVDOB and also TD_SCDMA, and false for every other
     * type.
     */
    public static boolean isCdmaTechnology(NetworkType nwType) {
        switch (nwType) {
            case CDMA:
            case XRTT:
            case EHRPD:
            case EVDO0:
            case EVDOA:
            case EVDOB:
            case TD_SCDMA:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true to drop a cell and false to keep it. reportAllCells keeps everything. Otherwise
     * a cell is kept only when all of these hold: its id is neither 268435455 nor 2147483647; its
     * area code is not Integer.MAX_VALUE; MCC and MNC are non-null and equal neither CellDefaults
     * code; the MCC parses above 0 (not required when isCdma); id and area code are above 0; and
     * the MNC parses to 0 or more. Example: MCC 310, MNC 260, id 12345 and area 7 is kept, while
     * area 0 is dropped.
     */
    public static boolean shouldSkipCell(boolean isCdma, String lastSeenCellMcc, String lastSeenCellMnc, long cellId, int lacId) {
        boolean reportAllCells = SdkState.getHelper().reportAllCells;
        boolean keepCell = false;
        if (reportAllCells) {
            return false;
        }

        if ((cellId != 268435455L) && (cellId != 2147483647L) && (lacId != Integer.MAX_VALUE)
                && (lastSeenCellMcc != null) && (lastSeenCellMnc != null)) {
            String unavailableCode = CellDefaults.unavailableCode;
            if (!lastSeenCellMcc.equals(unavailableCode) && !lastSeenCellMnc.equals(unavailableCode)) {
                String notApplicableCode = CellDefaults.notApplicableCode;
                if (!lastSeenCellMcc.equals(notApplicableCode) && !lastSeenCellMnc.equals(notApplicableCode)
                        && (isCdma || (Integer.parseInt(lastSeenCellMcc) > 0)) && (cellId > 0L) && (lacId > 0)
                        && (Integer.parseInt(lastSeenCellMnc) >= 0)) {
                    return keepCell;
                }
            }
        }
        return true;
    }

    /**
     * True when a1_2.isMobile(connState) holds and caps have cellular transport with internet. Also true
     * when a1_2.isWifi(connState) holds and caps have Wi-Fi transport with internet.
     */
    @SuppressLint("NewApi")
    public static boolean hasInternetTransport(NetworkCapabilities caps, ConnectionType connState) {
        if (a1_2.isMobile(connState) &&
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return true;
        }
        return a1_2.isWifi(connState) && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Applies the cell's connection status through setCellConnectionStatus, so it has the same P
     * level requirement.
     */
    public static void populateCellIdentityStatus(CellSettings settings, CellInfo cellInfo) {
        setCellConnectionStatus(settings, cellInfo);
    }

    /**
     * Recomputes the current serving cell with getCellSettings and resolveNetworkType and compares
     * it with string values from an earlier report. The cell id and resolved network type are
     * compared first. For true, placeholderValue must then be exactly -16384, and ARFCN, PCI, PSC,
     * LAC, CPID, bandwidth, BSIC and metered state must all match. Any difference gives false.
     * When the TelephonyManager cannot be obtained, or for dual SIM below N with no
     * ConnectivityManager, the result is true without comparing.
     */
    @SuppressLint("MissingPermission")
    public static boolean isConnectionUnchanged(Context context, ConnectionType connectivityState, String cellId, String lacTac,
                                                String networkType, String pci, String psc, String cpid, String bsic,
                                                String arfcn, String bandwidth, String placeholderValue, String meteredState) {
        boolean unchanged = true;
        // The phone-state flag in this method comes from a1_2.hasLocationPermission. It decides
        // whether cells and the NR resolver are read.
        boolean hasPhoneState = a1_2.hasLocationPermission(context, true);
        TelephonyManager telephonyManager;
        try {
            telephonyManager = SignalMonitor.getInstance().getTelephonyManager();
        } catch (TelephonyManagerException e) {
            return unchanged;
        }
        int nwType = getNetworkType(context, telephonyManager);
        boolean isDualSim;
        if (PrefsStore.getSimCount(context) > 1) {
            isDualSim = true;
        } else {
            isDualSim = false;
        }
        // Dual SIM below N takes the network type from the active mobile network's subtype. It
        // falls back to getDualSimNetworkType when the subtype is 0 or the active network is not
        // mobile.
        if (isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            SimProfile phoneProperty = PrefsStore.getActivePhoneProperty(context);
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return true;
            }
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                nwType = activeNetworkInfo.getSubtype();
            } else {
                nwType = 0;
            }
            if (nwType == 0) {
                nwType = getDualSimNetworkType(telephonyManager, phoneProperty);
            }
        }
        NetworkType technology = NetworkType.fromCode(nwType);
        List<CellInfo> cellInfos = null;
        String[] mccMnc = getNetworkMccMnc(telephonyManager, hasPhoneState, technology, isDualSim,
                isDualSim ? PrefsStore.getActivePhoneProperty(context) : null);
        NrStateResolver nrStateResolver;
        if (hasPhoneState) {
            cellInfos = getCellInfos(context, telephonyManager);
            nrStateResolver = getNrStateResolver(context);
        } else {
            nrStateResolver = null;
        }
        // The active slot and SIM count reach getCellSettings only for dual SIM; single SIM uses
        // slot 0 and a count of 1.
        CellSettings settings = getCellSettings(cellInfos, telephonyManager, nrStateResolver, hasPhoneState, mccMnc[0], mccMnc[1],
                NetworkType.fromCode(nwType), isDualSim ? PrefsStore.getActivePhoneProperty(context).slotIndex : 0,
                isDualSim ? PrefsStore.getSimCount(context) : 1);
        // The compared network type is adjusted by the generation getCellSettings found, for
        // example NR_5G over a 4G cell becomes FIVEG_LTE.
        int resolvedType = resolveNetworkType(settings.generation, NetworkType.fromCode(nwType).getId());
        String currentCellId = String.valueOf(settings.cellId);
        String currentLac = String.valueOf(settings.lac);
        String currentPci = String.valueOf(settings.pci);
        String currentPsc = String.valueOf(settings.psc);
        String currentCpid = String.valueOf(settings.cpid);
        String currentBsic = String.valueOf(settings.bsic);
        String currentArfcn = String.valueOf(settings.arfcn);
        String currentBandwidth = String.valueOf(settings.bandwidth);
        String currentNetworkType = String.valueOf(resolvedType);
        String currentMeteredState = String.valueOf(getMeteredState(context, connectivityState));
        // Example: a previous cell id of 12345 and type 13 with every other field equal gives
        // true, while the same cell with a different PCI gives false.
        if (cellId.equals(currentCellId) && networkType.equals(currentNetworkType)) {
            b_2 constants = l1_2.a;
            if (placeholderValue.equals("-16384") && arfcn.equals(currentArfcn) && pci.equals(currentPci)
                    && psc.equals(currentPsc) && lacTac.equals(currentLac) && cpid.equals(currentCpid)
                    && bandwidth.equals(currentBandwidth) && bsic.equals(currentBsic)
                    && meteredState.equals(currentMeteredState)) {
                return unchanged;
            }
        }
        return false;
    }

    /**
     * Returns {downstream, upstream} kbps of the first network whose capabilities pass
     * hasInternetTransport for the given state. Both values are -16384 before Lollipop, without a
     * ConnectivityManager or when no network fits, and -32768 after an exception.
     */
    public static int[] getLinkBandwidths(Context context, ConnectionType connectivityState) {
        try {
            int[] bandwidths = new int[2];
            b_2 constants = l1_2.a;
            bandwidths[0] = -16384;
            bandwidths[1] = -16384;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return bandwidths;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return bandwidths;
            }
            Network[] allNetworks = connectivityManager.getAllNetworks();
            if (allNetworks != null && allNetworks.length != 0) {
                for (Network network : allNetworks) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null && hasInternetTransport(networkCapabilities, connectivityState)) {
                        return new int[]{networkCapabilities.getLinkDownstreamBandwidthKbps(),
                                networkCapabilities.getLinkUpstreamBandwidthKbps()};
                    }
                }
            }
            return bandwidths;
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Error accessing Connectivity Manager.", e);
            b_2 constants = l1_2.a;
            return new int[]{-32768, -32768};
        }
    }

    /**
     * Read only above R with a1_2.hasPhoneStatePermission. Every other path, including a missing
     * TelephonyManager, gives '[]'.
     */
    public static String getEquivalentHomePlmns(Context context) {
        if (context == null) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Null Context passed to getEquivalentHomePlmns", null);
            b_2 constants = l1_2.a;
            return "[]";
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && a1_2.hasPhoneStatePermission(context)) {
            try {
                return a1_2.formatList(SignalMonitor.getInstance().getTelephonyManager().getEquivalentHomePlmns());
            } catch (TelephonyManagerException e) {
                b_2 constants = l1_2.a;
                return "[]";
            } catch (Exception e) {
                LogRegistry.logException("TUConnectionInformation", e, "getEquivalentHomePlmns");
                b_2 constants = l1_2.a;
                return "[]";
            }
        }
        b_2 constants = l1_2.a;
        return "[]";
    }

    /**
     * From R the setting is not read and NOT_PERFORMED is returned. Earlier, the global
     * preferred_network_mode value is mapped by PreferredNetworkMode.fromMode. A missing setting
     * makes getInt without a default throw, which gives ERROR.
     */
    public static int getPreferredNetworkMode(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return PreferredNetworkMode.NOT_PERFORMED.getCode();
        }
        try {
            return PreferredNetworkMode.fromMode(Settings.Global.getInt(context.getContentResolver(), "preferred_network_mode")).getCode();
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation", "Exception getting preferred network type " + e.getMessage(), e);
            return PreferredNetworkMode.ERROR.getCode();
        }
    }

    /**
     * Returns the DNS servers of the first internet network fitting the state, formatted by
     * a1_2.formatList, or '[]' when none are found or on failure. Below LOLLIPOP the properties net.dns1 to
     * net.dns4 are read in order, stopping at the first empty one.
     */
    public static String getDnsServers(Context context, ConnectionType connectivityState) {
        b_2 constants = l1_2.a;
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            List<InetAddress> dnsServers = null;
            if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
                ArrayList<InetAddress> servers = new ArrayList<>();
                for (int index = 1; index <= 4; index++) {
                    String server;
                    try {
                        server = PhoneProperty.getSystemProperty("net.dns" + index);
                    } catch (Exception e) {
                        LogRegistry.dispatch(LogLevel.INFO.level, "TUPhoneProperty", "Exception in get properties #6", e);
                        server = null;
                    }
                    if (server == null || server.length() == 0) {
                        break;
                    }
                    servers.add(InetAddress.getByName(server));
                }
                dnsServers = servers;
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    return "[]";
                }
                Network[] allNetworks = connectivityManager.getAllNetworks();
                if (allNetworks == null) {
                    return "[]";
                }
                // The first network that passes hasInternetTransport and has link properties
                // supplies the list; a fitting network without link properties is passed over.
                for (Network network : allNetworks) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null && hasInternetTransport(networkCapabilities, connectivityState)) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        if (linkProperties != null) {
                            dnsServers = linkProperties.getDnsServers();
                            break;
                        }
                    }
                }
            }
            if (dnsServers != null && !dnsServers.isEmpty()) {
                ArrayList addresses = new ArrayList<>();
                for (InetAddress address : dnsServers) {
                    addresses.add(a1_2.getHostAddress(address));
                }
                return a1_2.formatList(addresses);
            }
            return "[]";
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.ERROR.level, "TUConnectionInformation", "Error accessing CM." + e.getMessage(), e);
            return "[]";
        }
    }

    /**
     * Returns METERED unless the chosen network has NOT_METERED or TEMPORARILY_NOT_METERED, in
     * which case it returns NOT_METERED. From M, the active network is used and connectivityState
     * is ignored. On Lollipop and Lollipop MR1, the first network passing hasInternetTransport is
     * used. No capabilities, no manager or an exception give UNKNOWN, and before Lollipop the
     * result is NOT_PERFORMED.
     */
    public static int getMeteredState(Context context, ConnectionType connectivityState) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    return MeteredState.UNKNOWN.getCode();
                }
                NetworkCapabilities capabilities;
                if (sdkInt <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Network[] allNetworks = connectivityManager.getAllNetworks();
                    if (allNetworks == null) {
                        return MeteredState.UNKNOWN.getCode();
                    }
                    capabilities = null;
                    for (Network network : allNetworks) {
                        capabilities = connectivityManager.getNetworkCapabilities(network);
                        if (capabilities != null) {
                            if (hasInternetTransport(capabilities, connectivityState)) {
                                break;
                            }
                            capabilities = null;
                        }
                    }
                } else {
                    capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                }
                if (capabilities == null) {
                    return MeteredState.UNKNOWN.getCode();
                }
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                        && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED)) {
                    return MeteredState.METERED.getCode();
                }
                return MeteredState.NOT_METERED.getCode();
            } catch (Exception e) {
                return MeteredState.UNKNOWN.getCode();
            }
        }
        return MeteredState.NOT_PERFORMED.getCode();
    }

    /**
     * Describes the NR cell of a non-standalone connection. From Q, with a resolver reporting
     * non-standalone NR, the result starts with -32768 identity fields, [] lists, ERROR status and
     * UNKNOWN generation, and is then filled from the NR cell findNrCellInfo picks. With no such
     * cell, those defaults are returned. In every other case, an NrCellInfo with its constructor
     * defaults is returned.
     */
    public static NrCellInfo getNrNsaCellInfo(List<CellInfo> cellInfoList, NrStateResolver nrStateResolver) {
        NrCellInfo emptyInfo = new NrCellInfo();
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.Q && nrStateResolver != null && nrStateResolver.isNrNonStandalone()) {
            NrCellInfo nrInfo = new NrCellInfo();
            b_2 constants = l1_2.a;
            nrInfo.nci = -32768;
            nrInfo.tac = -32768;
            nrInfo.pci = -32768;
            nrInfo.nrarfcn = -32768;
            nrInfo.bands = "[]";
            nrInfo.additionalPlmns = "[]";
            nrInfo.connectionStatus = CellConnectionStatus.ERROR;
            nrInfo.generation = RadioTechnology.UNKNOWN;
            String invalidValue = "-32768";
            nrInfo.mcc = "-32768";
            nrInfo.mnc = "-32768";
            CellInfoNr cellInfoNr = findNrCellInfo(cellInfoList);
            if (cellInfoNr == null) {
                return nrInfo;
            }
            CellIdentityNr cellIdentity = (CellIdentityNr) cellInfoNr.getCellIdentity();
            long nci = cellIdentity.getNci();
            RadioTechnology fiveG = RadioTechnology._5G;
            // Cell id and TAC are normalised for 5G by CellSettings, and PCI and NR-ARFCN go
            // through a1_2.readingOrInvalid. Bands and PLMNs are read from R. An MCC or MNC
            // rejected by the CellSettings validators becomes -32768.
            nrInfo.nci = CellSettings.normalizeCellId(nci, fiveG);
            nrInfo.tac = CellSettings.normalizeLac(cellIdentity.getTac(), fiveG);
            nrInfo.pci = a1_2.readingOrInvalid(cellIdentity.getPci());
            nrInfo.nrarfcn = a1_2.readingOrInvalid(cellIdentity.getNrarfcn());
            if (sdkInt >= Build.VERSION_CODES.R) {
                nrInfo.bands = a1_2.formatIntArray(cellIdentity.getBands());
                nrInfo.additionalPlmns = a1_2.formatCollection(cellIdentity.getAdditionalPlmns());
            }
            nrInfo.connectionStatus = CellConnectionStatus.fromConnectionStatus(cellInfoNr.getCellConnectionStatus());
            nrInfo.generation = fiveG;
            String mccString = cellIdentity.getMccString();
            nrInfo.mcc = !CellSettings.isValidMcc(mccString) ? "-32768" : mccString;
            String mncString = cellIdentity.getMncString();
            nrInfo.mnc = CellSettings.isValidMnc(mncString) ? mncString : invalidValue;
            return nrInfo;
        }
        return emptyInfo;
    }
}
