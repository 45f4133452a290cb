/*
 * One flat record of connection measurements. Its fields start at sentinels: -16384 for most
 * numbers and text, "[]" for list-like strings, and NOT_PERFORMED codes for status fields. One
 * constructor fills it from a ConnectionInformation, taking a cellular mapping, a Wi-Fi mapping,
 * or a reset to -32768 and UNKNOWN or ERROR codes for an unknown connection; the other copies
 * thirty-eight arguments directly. Field names often don't match their contents: the cellular
 * mapping stores the cell id in bytesSent and the MCC in ipAddress. Neither constructor sets
 * completed, cancelled or success.
 */
package app.telemetry;

/**
 * class TestResult.
 */
public class TestResult {

    /**
     * status.
     */
    public com.tutelatechnologies.sdk.framework.ConnectionType status = com.tutelatechnologies.sdk.framework.ConnectionType.UNKNOWN;

    /**
     * networkType.
     */
    public int networkType = com.tutelatechnologies.sdk.framework.NetworkType.UNKNOWN.getId();

    /**
     * label.
     */
    public String label = "-16384";

    /**
     * timestamp.
     */
    public long timestamp = -16384L;

    /**
     * bytesSent.
     */
    public long bytesSent = -16384L;

    /**
     * signalLevel.
     */
    public int signalLevel = -16384;

    /**
     * carrier.
     */
    public String carrier = "-16384";

    /**
     * networkName.
     */
    public String networkName = "-16384";

    /**
     * bytesReceived.
     */
    public long bytesReceived = -16384L;

    /**
     * latency.
     */
    public long latency = -16384L;

    /**
     * ipAddress.
     */
    public String ipAddress = "-16384";

    /**
     * locationInfo.
     */
    public String locationInfo = "-16384";

    /**
     * accuracy.
     */
    public int accuracy = -16384;

    /**
     * sampleCount.
     */
    public int sampleCount = -16384;

    /**
     * cellCount.
     */
    public int cellCount = -16384;

    /**
     * pingCount.
     */
    public int pingCount = -16384;

    /**
     * jitter.
     */
    public int jitter = -16384;

    /**
     * packetLoss.
     */
    public int packetLoss = -16384;

    /**
     * throughput.
     */
    public int throughput = -16384;

    /**
     * retryCount.
     */
    public int retryCount = -16384;

    /**
     * serverName.
     */
    public String serverName = "-16384";

    /**
     * serverUrl.
     */
    public String serverUrl = "-16384";

    /**
     * resultCode.
     */
    public int resultCode = com.tutelatechnologies.sdk.framework.RadioTechnology.NOT_PERFORMED
            .getCode();

    /**
     * performedState.
     */
    public int performedState = com.tutelatechnologies.sdk.framework.ChannelWidth.NOT_PERFORMED
            .getCode();

    /**
     * duration.
     */
    public int duration = com.tutelatechnologies.sdk.framework.MeteredState.NOT_PERFORMED
            .getCode();

    /**
     * details.
     */
    public String details = "[]";

    /**
     * history.
     */
    public String history = "[]";

    /**
     * errorState.
     */
    public int errorState = com.tutelatechnologies.sdk.framework.WifiStandard.NOT_PERFORMED
            .getCode();

    /**
     * routeInfo.
     */
    public String routeInfo = "[]";

    /**
     * errorMessage.
     */
    public String errorMessage = "-16384";

    /**
     * tagList.
     */
    public String tagList = "[]";

    /**
     * callState.
     */
    public int callState = com.tutelatechnologies.sdk.framework.MobileDataState.NOT_PERFORMED
            .getCode();

    /**
     * sessionInfo.
     */
    public String sessionInfo = "[]";

    /**
     * serviceState.
     */
    public int serviceState = com.tutelatechnologies.sdk.framework.WifiSecurityType.NOT_PERFORMED
            .getCode();

    /**
     * dataState.
     */
    public int dataState = com.tutelatechnologies.sdk.framework.CellConnectionStatus.NOT_PERFORMED
            .getCode();

    /**
     * modeState.
     */
    public int modeState = com.tutelatechnologies.sdk.framework.NrBearerStatus.NOT_PERFORMED
            .getCode();

    /**
     * summary.
     */
    public String summary =
            com.tutelatechnologies.sdk.framework.l1_2.placeholderList(1, String.valueOf(
                    com.tutelatechnologies.sdk.framework.TransportType.NOT_PERFORMED.getCode()));

    /**
     * quality.
     */
    public int quality =
            com.tutelatechnologies.sdk.framework.PreferredNetworkMode.NOT_PERFORMED.getCode();

    /**
     * completed.
     */
    public boolean completed = false;

    /**
     * cancelled.
     */
    public boolean cancelled = false;

    /**
     * success.
     */
    public boolean success = false;

    /**
     * getTimestampMillis.
     *
     * @return long
     */
    public long getTimestampMillis() {
        // The stored timestamp field is never changed here; a1_2.toMillis is applied to a copy of it on
        // each call.
        return com.tutelatechnologies.sdk.framework.a1_2.toMillis(timestamp);
    }

    /**
     * TestResult.
     *
     * @param connection ConnectionInformation.
     */
    public TestResult(ConnectionInformation connection) {
        // Field initializers have already run, so anything the branches below leave untouched
        // keeps its default. These five fields are copied for every connection kind, with accuracy
        // taking the timezone offset and summary the connection's networkType; a null connection
        // throws NullPointerException here.
        status = connection.connectionType;
        timestamp = connection.timestamp;
        accuracy = connection.timezoneOffset;
        tagList = connection.capabilities;
        summary = connection.networkType;
        // The instanceof tests run before the connectionType check, so a CellConnectionInfo or
        // WifiConnectionInfo whose connectionType is UNKNOWN still takes its own branch and never
        // gets the -32768 reset.
        if (connection instanceof CellConnectionInfo) {
            CellConnectionInfo cell = (CellConnectionInfo) connection;
            // In this branch the Wi-Fi fields such as carrier, networkName, pingCount and
            // errorState keep their defaults.
            networkType = cell.technology;
            label = cell.networkOperatorName;
            // From here the names don't describe the values: bytesSent gets the cell id,
            // signalLevel the LAC, ipAddress and locationInfo the MCC and MNC, and serverName and
            // serverUrl the SIM MCC and MNC.
            bytesSent = cell.cellId;
            signalLevel = cell.lac;
            ipAddress = cell.mcc;
            locationInfo = cell.mnc;
            sampleCount = cell.signalStrength;
            jitter = cell.voiceState;
            cellCount = cell.dataState;
            packetLoss = cell.ecio;
            throughput = cell.rssi;
            retryCount = cell.rscp;
            serverName = cell.simMcc;
            serverUrl = cell.simMnc;
            // The radio technology is kept as its int code, so a null radioTechnology throws
            // NullPointerException here.
            resultCode = cell.radioTechnology.getCode();
            // duration takes the connection status in both the cellular and Wi-Fi branches.
            duration = cell.status;
            details = cell.neighbourCells;
            history = cell.cellList;
            routeInfo = cell.simInfo;
            callState = cell.servicePermission;
            sessionInfo = cell.serviceDetail;
            dataState = cell.dataBearer;
            quality = cell.throughputState;
            modeState = cell.pingState;
        } else if (connection instanceof WifiConnectionInfo) {
            // Only eight fields change for Wi-Fi; every cellular field, networkType included,
            // keeps its default.
            WifiConnectionInfo wifi = (WifiConnectionInfo) connection;
            carrier = wifi.bssid;
            networkName = wifi.ssid;
            pingCount = wifi.frequency;
            performedState = wifi.channelWidth;
            duration = wifi.status;
            errorState = wifi.wifiStandard;
            errorMessage = wifi.provisionerName;
            serviceState = wifi.securityType;
        } else if (connection.connectionType ==
                com.tutelatechnologies.sdk.framework.ConnectionType.UNKNOWN) {
            // Reached only when the connection is neither subclass and its type is UNKNOWN;
            // status, timestamp and accuracy keep the values copied above. A connection that is
            // neither subclass with any other type skips all three branches and keeps only the
            // five common fields.
            carrier = "-32768";
            networkName = "-32768";
            // bytesReceived and latency are assigned only in this branch; for cellular and Wi-Fi
            // connections they stay at -16384.
            bytesReceived = -32768L;
            latency = -32768L;
            pingCount = -32768;
            label = "-32768";
            bytesSent = -32768L;
            signalLevel = -32768;
            ipAddress = "-32768";
            locationInfo = "-32768";
            sampleCount = -32768;
            jitter = -32768;
            cellCount = -32768;
            packetLoss = -32768;
            throughput = -32768;
            networkType =
                    com.tutelatechnologies.sdk.framework.NetworkType.UNKNOWN.getId();
            retryCount = -32768;
            serverName = "-32768";
            serverUrl = "-32768";
            // networkType, resultCode, performedState and duration get UNKNOWN codes, while the
            // remaining code fields below get ERROR codes.
            resultCode = com.tutelatechnologies.sdk.framework.RadioTechnology.UNKNOWN
                    .getCode();
            performedState = com.tutelatechnologies.sdk.framework.ChannelWidth.UNKNOWN
                    .getCode();
            duration = com.tutelatechnologies.sdk.framework.MeteredState.UNKNOWN
                    .getCode();
            details = "[]";
            history = "[]";
            errorState = com.tutelatechnologies.sdk.framework.WifiStandard.ERROR.getCode();
            routeInfo = "[]";
            errorMessage = "-32768";
            // This replaces the capabilities value copied into tagList above, just as summary
            // below replaces the copied networkType.
            tagList = "[]";
            callState = com.tutelatechnologies.sdk.framework.MobileDataState.ERROR.getCode();
            sessionInfo = "[]";
            serviceState = com.tutelatechnologies.sdk.framework.WifiSecurityType.ERROR.getCode();
            dataState = com.tutelatechnologies.sdk.framework.CellConnectionStatus.ERROR.getCode();
            // summary is rebuilt the same way as its field default, with a one-entry
            // placeholderList, but around the ERROR code instead of NOT_PERFORMED.
            summary =
                    com.tutelatechnologies.sdk.framework.l1_2.placeholderList(1, String.valueOf(
                            com.tutelatechnologies.sdk.framework.TransportType.ERROR.getCode()));
            quality =
                    com.tutelatechnologies.sdk.framework.PreferredNetworkMode.ERROR.getCode();
            modeState = com.tutelatechnologies.sdk.framework.NrBearerStatus.ERROR
                    .getCode();
        }
    }

    /**
     * TestResult.
     *
     * @param status         ConnectionType.
     * @param networkType    int.
     * @param label          String.
     * @param timestamp      long.
     * @param bytesSent      long.
     * @param signalLevel    int.
     * @param carrier        String.
     * @param networkName    String.
     * @param bytesReceived  long.
     * @param latency        long.
     * @param ipAddress      String.
     * @param locationInfo   String.
     * @param accuracy       int.
     * @param sampleCount    int.
     * @param cellCount      int.
     * @param pingCount      int.
     * @param jitter         int.
     * @param packetLoss     int.
     * @param throughput     int.
     * @param retryCount     int.
     * @param serverName     String.
     * @param serverUrl      String.
     * @param resultCode     int.
     * @param performedState int.
     * @param duration       int.
     * @param details        String.
     * @param history        String.
     * @param errorState     int.
     * @param routeInfo      String.
     * @param errorMessage   String.
     * @param tagList        String.
     * @param callState      int.
     * @param sessionInfo    String.
     * @param serviceState   int.
     * @param dataState      int.
     * @param modeState      int.
     * @param summary        String.
     * @param quality        int.
     */
    public TestResult(com.tutelatechnologies.sdk.framework.ConnectionType status, int networkType,
                      String label, long timestamp,
                      long bytesSent, int signalLevel,
                      String carrier, String networkName,
                      long bytesReceived, long latency,
                      String ipAddress, String locationInfo,
                      int accuracy, int sampleCount,
                      int cellCount, int pingCount,
                      int jitter, int packetLoss,
                      int throughput, int retryCount,
                      String serverName, String serverUrl,
                      int resultCode, int performedState,
                      int duration, String details,
                      String history, int errorState,
                      String routeInfo, String errorMessage,
                      String tagList, int callState,
                      String sessionInfo, int serviceState,
                      int dataState, int modeState,
                      String summary, int quality) {
        // Each argument is stored as given, with no range or null check, so sentinels and nulls
        // pass straight through. Arguments are positional and many share a type, so swapping two
        // int or String arguments still compiles and silently fills the wrong fields.
        this.status = status;
        this.networkType = networkType;
        this.label = label;
        this.timestamp = timestamp;
        this.bytesSent = bytesSent;
        this.signalLevel = signalLevel;
        this.carrier = carrier;
        this.networkName = networkName;
        this.bytesReceived = bytesReceived;
        this.latency = latency;
        this.ipAddress = ipAddress;
        this.locationInfo = locationInfo;
        this.accuracy = accuracy;
        this.sampleCount = sampleCount;
        this.cellCount = cellCount;
        this.pingCount = pingCount;
        this.jitter = jitter;
        this.packetLoss = packetLoss;
        this.throughput = throughput;
        this.retryCount = retryCount;
        this.serverName = serverName;
        this.serverUrl = serverUrl;
        this.resultCode = resultCode;
        this.performedState = performedState;
        this.duration = duration;
        this.details = details;
        this.history = history;
        this.errorState = errorState;
        this.routeInfo = routeInfo;
        this.errorMessage = errorMessage;
        this.tagList = tagList;
        this.callState = callState;
        this.sessionInfo = sessionInfo;
        this.serviceState = serviceState;
        this.dataState = dataState;
        this.modeState = modeState;
        this.summary = summary;
        // completed, cancelled and success have no parameter and remain false.
        this.quality = quality;
    }
}
