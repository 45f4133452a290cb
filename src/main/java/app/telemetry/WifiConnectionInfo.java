/*
 * Reads the connected Wi-Fi once, in the constructor, through WifiStateManager. It fills the
 * BSSID, SSID, frequency and, on new enough API levels, the standard, security type and requesting
 * package. It then looks up the channel width by matching the scan result that has the same BSSID.
 */
package app.telemetry;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.tutelatechnologies.sdk.framework.ConnectionType;
import com.tutelatechnologies.sdk.framework.WifiStandard;
import com.tutelatechnologies.sdk.framework.WifiSecurityType;
import com.tutelatechnologies.sdk.framework.ChannelWidth;

import java.util.List;

/**
 * Snapshot of the connected Wi-Fi taken at construction. Fields that could not be read keep
 * their -16384 / NOT_PERFORMED defaults; a failed read gives -32768 / ERROR.
 */
public class WifiConnectionInfo extends ConnectionInformation {
    public String bssid = "-16384";
    public String ssid = "-16384";
    public String provisionerName = "-16384";
    public int frequency = -16384;
    public int channelWidth = ChannelWidth.NOT_PERFORMED.getCode();
    public int wifiStandard = WifiStandard.NOT_PERFORMED.getCode();
    public int securityType = WifiSecurityType.NOT_PERFORMED.getCode();

    public WifiConnectionInfo(Context context, long timestamp, ConnectionType type) {
        super(timestamp, type, false);
        WifiInfo info;
        try {
            info = WifiStateManager.getInstance(context).getConnectionInfo();
        } catch (Exception e) {
            LogRegistry.dispatch(com.tutelatechnologies.sdk.framework.LogLevel.WARNING.level, "TUConnection_Wifi_Info",
                    "Could not retrieve Wi-Fi info: " + e.getMessage(), e);
            // A failed lookup marks only the BSSID and SSID as errors; the other fields keep their
            // not-performed defaults.
            bssid = ssid = "-32768";
            return;
        }
        // With no connection info, every field keeps its default.
        if (info == null) {
            return;
        }
        bssid = ConnectionInformation2.getBssid(context, info);
        String name = info.getSSID();
        // The platform quotes a UTF-8 SSID and gives "<unknown ssid>" when it hides it.
        if (name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        // The hidden-SSID text is compared after stripping, since the platform gives it without
        // quotes.
        ssid = name == null || name.equals(UNKNOWN_SSID) ? "-32768" : name;
        frequency = info.getFrequency();
        // The standard needs API 30, the security type API 31 and the requesting package API 29;
        // below those levels the defaults stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wifiStandard = info.getWifiStandard();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            securityType = info.getCurrentSecurityType();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String requester = info.getRequestingPackageName();
            provisionerName = requester == null ? "-16384" : requester;
        }
        // Set before the scan, so a BSSID that matches no scan result stores -1 rather than
        // -16384.
        channelWidth = ChannelWidth.UNKNOWN.getCode();
        try {
            List<ScanResult> results = WifiStateManager.getInstance(context).getScanResults();
            if (results != null && info.getBSSID() != null) {
                for (ScanResult result : results) {
                    // The BSSID is compared without case, and the first match wins.
                    if (info.getBSSID().equalsIgnoreCase(result.BSSID)) {
                        channelWidth = result.channelWidth;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
            // the width stays UNKNOWN
        }
    }

    /**
     * Text the platform gives for an SSID it does not disclose.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";
}
