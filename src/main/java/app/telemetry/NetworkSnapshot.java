/*
 * Holds one network measurement record whose fields start at sentinels: -32768 or -16384 for
 * numbers, "-16384" for strings, and NOT_PERFORMED codes for enumerated states. The constructor
 * also stamps the session start from the elapsed-realtime clock and formats the rounded location
 * as a bracketed pair. setAgentTag stores a tag only when the current connection type allows
 * collection. normalizeNegative folds stray negatives into -32768 but keeps -16384.
 */
package app.telemetry;

import android.os.SystemClock;
import android.telephony.ServiceState;

import com.tutelatechnologies.sdk.framework.LocaleState;
import com.tutelatechnologies.sdk.framework.b_2;
import com.tutelatechnologies.sdk.framework.RoamingState;
import com.tutelatechnologies.sdk.framework.l1_2;
import com.tutelatechnologies.sdk.framework.MetricsSource;
import com.tutelatechnologies.sdk.framework.RadioType;
import com.tutelatechnologies.sdk.framework.StandbyBucket;

import java.util.List;

public class NetworkSnapshot {
    public long lastTime;
    public long firstTime;
    public long lastReport;
    public long lastUpdate;
    public long lastSample;
    public long lastConnect;
    public double ratio;
    public double meanValue;
    public long totalBytes;
    public long receivedBytes;
    public long sentBytes;
    public String appVersion;
    public boolean isActive = false;
    public boolean isRunning = false;
    public String userAgent;

    public long sessionStart;
    public int networkStatus;
    public int signalIndex;
    public int bandwidthIndex;
    public int channelIndex;
    public int cellCount;
    public CellMeasurementSettings cellInfo;
    public String carrier;
    public int connectionCount;
    public String imei;
    public String region;
    public String provider;
    public String locale;
    public int trialCount;
    public int uploadCount;
    public int downloadCount;
    public int flags;
    public int eventCount;
    public CellConnectionInfo cellularInfo;
    public String agentTag;
    public MetricsSource metricsSource;
    public QualityMetrics qualityMetrics;
    public ServiceState serviceState;
    public DeviceSnapshot serviceInfo;
    public List<CellRecord> samples;
    public String sampleList;
    public long pingTime;
    public int rat;
    public int pingIndex;
    public int radioType;
    public String operatorName;
    public int roamingState;
    public int sessionType;
    public int failureCount;
    public int retryCount;
    public int timeoutCount;
    public long dataTime;
    public int dataCount;
    public double sampleRate;
    public long minTime;
    public long maxTime;
    public long txTime;
    public long rxTime;
    public int attemptCount;
    public long idleTime;
    public int successCount;
    public long startTime;
    public long endTime;
    public int pingCount;
    public int errorCount;
    public int warnCount;
    public long sessionEnd;
    public int passCount;
    public int debugCount;
    public int infoCount;
    public int sampleCount;
    public long sessionElapsed;
    public final int enabledFlag;

    /**
     * Fields not assigned here, such as cellCount, flags or samples, keep Java defaults of 0, null
     * or false rather than a sentinel.
     */
    public NetworkSnapshot(boolean enabled) {
        Object lock = GoogleLocationService.stateLock;
        // Builds text such as [45.5,-73.6] from the rounded coordinates read at construction;
        // later location changes do not update it.
        region = android.support.v4.media.a_2.a("[").append(GoogleLocationService.roundedLat).append(",")
                .append(GoogleLocationService.roundedLng).append("]").toString();
        int mode = SessionDefaults.mode;
        // elapsedRealtime counts from boot, including deep sleep, so sessionStart ignores
        // wall-clock changes but cannot be compared across reboots.
        sessionStart = SystemClock.elapsedRealtime();
        b_2 bundle = l1_2.a;
        // Most numeric fields default to -32768, while endTime, sessionEnd and sessionElapsed use
        // -16384; normalizeNegative keeps that distinction.
        sentBytes = -32768;
        pingTime = -32768;
        sampleCount = -32768;
        meanValue = -32768;
        dataTime = -32768;
        minTime = -32768;
        maxTime = -32768;
        txTime = -32768;
        rxTime = -32768;
        idleTime = -32768;
        startTime = -32768;
        sampleRate = -32768;
        // Enumerated states use each enum's NOT_PERFORMED code instead of a numeric marker.
        networkStatus = StandbyBucket.NOT_PERFORMED.getCode();
        endTime = -16384;
        sessionEnd = -16384;
        sessionElapsed = -16384;
        radioType = RadioType.NOT_PERFORMED.getCode();
        imei = "-16384";
        // The constructor sets the text form to an empty bracket pair but leaves the samples list
        // null.
        sampleList = "[]";
        provider = l1_2.placeholderList(5, "-16384");
        roamingState = RoamingState.NOT_PERFORMED.getCode();
        locale = l1_2.placeholderList(4, String.valueOf(LocaleState.NOT_PERFORMED.getCode()));
        operatorName = l1_2.placeholderList(4, "-16384");
        agentTag = "-16384";
        // The only final field, fixed at 1 or 0 from the constructor argument.
        enabledFlag = enabled ? 1 : 0;
    }


    public void setAgentTag(String s) {
        boolean onWifi = ConnectionInformation2.isOnWifi(SdkState.context, SdkState.getHelper().sessionId);

        // On Wi-Fi, flag reflects collectOnWifi; off Wi-Fi, flag is always false.
        boolean flag = false | (onWifi && SdkState.getHelper().collectOnWifi);

        // Net rule: on Wi-Fi the tag is stored only if collectOnWifi is set, and off Wi-Fi only if
        // collectOnMobile is set. For example, off Wi-Fi with collectOnMobile false, agentTag
        // keeps its previous value.
        if (onWifi) {
            onWifi = flag;
        } else {
            onWifi = flag | SdkState.getHelper().collectOnMobile;
        }

        if (onWifi) {
            agentTag = s;
        }

    }

    /**
     * Keeps the -16384 marker and turns any other negative value into -32768.
     */
    public final long normalizeNegative(long value) {
        // Example: -16384 stays -16384, -5 becomes -32768, and 0 or any positive value passes
        // through unchanged.
        if (value < 0L) {
            b_2 bundle = l1_2.a;
            if (value != -16384) {
                value = -32768;
            }
        }
        return value;
    }
}
