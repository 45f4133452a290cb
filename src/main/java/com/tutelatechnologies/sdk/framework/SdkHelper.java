package com.tutelatechnologies.sdk.framework;

/**
 * Run-time settings of the SDK (held by SdkState.getHelper()). Every field starts at a plain
 * default; intervals of the collection loop are counted in ticks of collectionTickMs.
 */
public class SdkHelper {
    // collection loop (CollectionTask): one tick per collectionTickMs, intervals in ticks
    public long collectionTickMs = 60000L;
    public boolean throughputEnabled = true;
    public boolean serverResponseEnabled = true;
    public boolean passiveEnabled = true;
    public boolean videoEnabled = true;
    public int throughputMin = 60;
    public int throughputMax = 120;
    public int serverResponseMin = 30;
    public int serverResponseMax = 60;
    public int passiveMin = 15;
    public int passiveMax = 15;
    public int videoInterval = 240;

    // key check and configuration: allowed clock difference to the server, in seconds
    public long timeToleranceSeconds = 300L;

    // upload of the database export and of the SDK log (FileUploader)
    public String uploadUrl = "https://sdk-upload.example/upload";

    // connection reports
    public boolean sessionId = false; // Ethernet counts as Wi-Fi
    public boolean collectOnWifi = true;
    public boolean collectOnMobile = true;
    public boolean reportWifiConnections = true;
    public boolean reportMobileConnections = true;
    public long wifiReportIntervalForeground = 300000L;
    public long wifiReportIntervalBackground = 900000L;
    public long mobileReportIntervalForeground = 300000L;
    public long mobileReportIntervalBackground = 900000L;
    public int maxLoadLevel = 0;
    public int maxPendingCount = 0;
    public boolean requirePowerState = false;
    public boolean collectInformationElements = false;
    public int maxInformationElements = 0;
    public int maxInformationElementBytes = 0;
    public boolean registeredCellsOnly = false;
    public boolean reportAllCells = true;
    public boolean detailEnabled = false;
    public boolean deviceIdEnabled = false;
    public boolean skipBackgroundCheck = false;

    // throughput history
    public long dltpStep = 0L;
    public long transBytesStep = 0L;
    public long timeStampStep = 0L;
    public int maxRecords = 10;
    public int historyDays = 7;

    // QoS tests: the QtServerParser JSON server list, the per-token test-size quota (0 = none) and
    // the monthly cellular quota, in bytes
    public String qtServers = "[]";
    public long testSizeQuota = 0L;
    public long monthlyCellQuota = 100L * 1024L * 1024L;

    // location
    public Boolean trackingFlag = Boolean.TRUE;
    public int roundDigits = -1;
    public int activeLocationInterval = 60;
    public int passiveLocationInterval = 30;
    public int backgroundLocationInterval = 900;
    public long locationMaxWaitTime = 0L;
    public int samplingPolicyCode = 102;
    public boolean highAccuracyEnabled = false;
    public int foregroundLocationMode = 0;
    public int backgroundLocationMode = 0;
    public boolean backgroundLocationRestricted = false;
}
