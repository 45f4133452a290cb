/*
 * Tracks Wi-Fi connection phases and connection-type changes from platform broadcasts, keeping all
 * of its state in static fields shared by every caller. The anonymous receiver sorts each intent
 * into connectivity change, Wi-Fi state change or supplicant state change. The Wi-Fi handlers
 * stamp the times of connecting, authenticating and obtaining an address, derive an
 * address-acquisition time and a connect time, and put them into a TestResult's latency and
 * bytesReceived. updateConnection then compares each record with the last stored state under LOCK,
 * stores it, broadcasts it locally and may create a connection report. register must run before
 * any events arrive.
 */
package app.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.b_2;
import com.tutelatechnologies.sdk.framework.l1_2;
import com.tutelatechnologies.sdk.framework.ConnectionType;
import com.tutelatechnologies.sdk.framework.LogLevel;


public class ConnectivityReceiver {
    /**
     * These five flags record which phases of the current attempt have been seen; resetTimers
     * clears all of them.
     */
    public static boolean obtainingIp;
    public static boolean authenticating;
    public static boolean connecting;
    public static boolean connected;
    public static boolean supplicantCompleted;
    /**
     * Phase times are epoch milliseconds from System.currentTimeMillis, or the not-set value until
     * a phase is seen.
     */
    public static long connectingTime;
    public static long authenticatingTime;
    public static long obtainingIpTime;
    /**
     * ipObtainDuration runs from authenticating, or from connecting when no authentication was
     * seen, to obtaining an address; connectDuration runs from obtaining an address to the
     * connected event.
     */
    public static long ipObtainDuration;
    public static long connectDuration;
    /**
     * lastCarrier and the last* values below form the snapshot that updateConnection compares
     * against, so repeated states are skipped.
     */
    public static String lastCarrier;
    public static boolean reportDetails;
    public static int lastNetworkType;
    public static int lastSignalLevel;
    public static long lastBytesSent;
    public static int lastSampleCount;
    public static int lastPacketLoss;
    public static int lastRetryCount;
    public static int lastJitter;
    public static int lastCellCount;
    public static int lastThroughput;
    public static int lastDuration;
    public static long lastTimestamp;
    public static ConnectionType lastConnectionType;
    public static boolean receiverRegistered;
    public static BroadcastReceiver receiver;
    /**
     * LOCK serializes updateConnection, so reading and storing the last* snapshot happens as one
     * step.
     */
    public static final Object LOCK;

    static {
        b_2 defaults = l1_2.a;
        // -32768 marks a value that has not been set
        long notSet = -32768;
        connectingTime = notSet;
        authenticatingTime = notSet;
        obtainingIpTime = notSet;
        ipObtainDuration = notSet;
        connectDuration = notSet;
        lastCarrier = "-16384";
        reportDetails = false;
        lastNetworkType = -32768;
        lastSignalLevel = -32768;
        lastBytesSent = notSet;
        lastSampleCount = -32768;
        lastPacketLoss = -32768;
        lastRetryCount = -32768;
        lastJitter = -32768;
        lastCellCount = -32768;
        lastThroughput = -32768;
        lastDuration = -32768;
        lastTimestamp = notSet;
        lastConnectionType = ConnectionType.UNKNOWN;
        receiverRegistered = false;
        // The time is read once per intent, so every stamp taken while handling one broadcast
        // shares the same value.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context contextReceiver, Intent intentReceiver) {
                try {
                    String action = intentReceiver.getAction();

                    long now = System.currentTimeMillis();

                    // 0: connectivity change, 1: supplicant state change, 2: wifi state change
                    int actionIndex = -1;
                    // The hash code narrows the action and equals confirms it; a matching hash
                    // with different text leaves actionIndex at -1 and the intent is ignored. A
                    // null action throws here and is logged by the outer catch.
                    switch (action.hashCode()) {
                        case -1172645946:
                            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                                actionIndex = 0;
                            }
                            break;
                        case -343630553:
                            if (action.equals("android.net.wifi.STATE_CHANGE")) {
                                actionIndex = 2;
                            }
                            break;
                        case 233521600:
                            if (action.equals("android.net.wifi.supplicant.STATE_CHANGE")) {
                                actionIndex = 1;
                            }
                            break;
                        default:
                    }
                    switch (actionIndex) {
                        case 0:
                            // A connectivity change without a networkInfo extra is dropped.
                            NetworkInfo networkInfo = (NetworkInfo) intentReceiver.getParcelableExtra("networkInfo");

                            if (networkInfo == null) {
                                return;
                            }

                            // The record is built from the connectivity state read now; the
                            // broadcast's NetworkInfo is used only for its legacy type and its
                            // State.
                            TestResult connectionInfo = ConnectivityReceiver.createConnectionInfo(contextReceiver, now,
                                    ConnectionInformation2.getConnectivityState(contextReceiver));

                            // The Wi-Fi durations are added here only while connected is still
                            // true and the broadcast network's legacy type is 1; otherwise the
                            // record goes on without them.
                            if (a1_2.isWifi(connectionInfo.status) && networkInfo.getType() == 1) {
                                if (!connected) {
                                    return;
                                }

                                long duration = connectDuration;
                                b_2 defaults = l1_2.a;
                                long notSet = -32768;
                                // connectDuration is computed here only if nothing has set it yet
                                // (not set or zero). For example, obtainingIpTime 1500 and now
                                // 2300 give 800.
                                if (duration == notSet || duration == 0L) {
                                    long ipTime = obtainingIpTime;
                                    if (ipTime != notSet) {
                                        connectDuration = now - ipTime;
                                    } else {
                                        connectDuration = notSet;
                                    }
                                }

                                // Both durations are replaced with -16384 when no earlier state is
                                // known or a1_2.collectWifiDetails is false.
                                if (lastConnectionType == ConnectionType.UNKNOWN || !a1_2.collectWifiDetails) {
                                    ipObtainDuration = connectDuration = -16384;
                                }

                                // The address-acquisition time travels in latency and the connect
                                // time in bytesReceived, which is where broadcastConnection reads
                                // them.
                                connectionInfo.latency = ipObtainDuration;
                                connectionInfo.bytesReceived = connectDuration;
                                // Clearing the phase state after use means the next attempt starts
                                // from not set.
                                resetTimers();
                            }

                            // Only CONNECTED broadcasts, or records whose state is one of the four
                            // listed, reach updateConnection; other transitional broadcasts are
                            // dropped.
                            if (networkInfo.getState() == NetworkInfo.State.CONNECTED
                                    || connectionInfo.status == ConnectionType.CALL_SERVICE_ONLY
                                    || connectionInfo.status == ConnectionType.NONE
                                    || connectionInfo.status == ConnectionType.CALL_SERVICE_ONLY_ROAMING
                                    || connectionInfo.status == ConnectionType.NO_SERVICE) {
                                updateConnection(contextReceiver, connectionInfo);
                            }

                            return;
                        case 1:
                            // The supplicant state is mapped to a DetailedState, so
                            // handleWifiState can test both together.
                            SupplicantState wifiSupState = (SupplicantState) intentReceiver.getParcelableExtra("newState");

                            NetworkInfo.DetailedState wifiState = WifiInfo.getDetailedStateOf(wifiSupState);

                            handleWifiState(contextReceiver, wifiState, wifiSupState, now);
                            break;
                        case 2:
                            NetworkInfo networkInfo2 = (NetworkInfo) intentReceiver.getParcelableExtra("networkInfo");

                            if (networkInfo2 == null) {
                                return;
                            }

                            NetworkInfo.State networkState = networkInfo2.getState();
                            // Only the State of a Wi-Fi state change is used; handleNetworkState
                            // turns it into the connecting and connected flags.
                            handleNetworkState(contextReceiver, networkState, now);
                            break;
                        default:
                    }
                } catch (Exception ex) {
                    int logCode = LogLevel.ERROR.level;
                    ErrorReporter.report(ex, android.support.v4.media.a_2.a("Error in conn receiver: "), logCode,
                            "TUConnectivityReceiver", ex);
                }
            }
        };
        LOCK = new Object();
    }

    /**
     * Registers the receiver for the three actions it handles, once.
     */
    public static void register(Context context) {
        // receiverRegistered makes repeated calls do nothing, whatever context is passed.
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        context.registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    public static void unregister(Context context) {
        if (!receiverRegistered) {
            return;
        }
        // The flag is cleared before unregistering, so even if unregisterReceiver throws, a later
        // register call will still go through.
        receiverRegistered = false;
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
            // not registered with this context
        }
    }

    /**
     * Stores the cellular snapshot that updateConnection compares, field by field, against the
     * next record.
     */
    public static void setSignalValues(int networkType, long bytesSent, int signalLevel, int sampleCount,
            int packetLoss, int retryCount, int jitter, int cellCount, int throughput, int duration) {
        lastNetworkType = networkType;
        lastBytesSent = bytesSent;
        lastSignalLevel = signalLevel;
        lastSampleCount = sampleCount;
        lastPacketLoss = packetLoss;
        lastRetryCount = retryCount;
        lastJitter = jitter;
        lastCellCount = cellCount;
        lastThroughput = throughput;
        lastDuration = duration;
    }

    public static void updateConnection(Context context, TestResult connectionInfo) {
        synchronized (LOCK) {
            try {
                ConnectionType connectionState = connectionInfo.status;
                ConnectionType previousState = lastConnectionType;
                // The first state after start-up is stored directly. If it is UNKNOWN nothing more
                // happens; otherwise previousState stays UNKNOWN, the equality checks below fail
                // and the record is reported.
                if (previousState == ConnectionType.UNKNOWN) {
                    lastConnectionType = connectionState;
                    if (connectionState == ConnectionType.UNKNOWN) {
                        return;
                    }
                }

                switch (connectionState) {
                    // UNKNOWN is reached here only after a known state, since an UNKNOWN record on
                    // an UNKNOWN start returned above; it is broadcast but produces no report.
                    case UNKNOWN:
                        lastConnectionType = connectionState;
                        lastCarrier = connectionInfo.carrier;
                        setSignalValues(connectionInfo.networkType, connectionInfo.bytesSent, connectionInfo.signalLevel,
                                connectionInfo.sampleCount, connectionInfo.packetLoss, connectionInfo.retryCount,
                                connectionInfo.jitter, connectionInfo.cellCount, connectionInfo.throughput,
                                connectionInfo.duration);
                        broadcastConnection(context, connectionInfo);
                        lastTimestamp = connectionInfo.timestamp;
                        return;
                    case WIFI:
                    case WIFI_ROAMING: {
                        String newWifiCarrier = connectionInfo.carrier;
                        // A Wi-Fi record counts as a repeat only when both the state and the
                        // carrier match; a null lastCarrier never matches, so the record goes
                        // through.
                        if (previousState == connectionState) {
                            String carrier = lastCarrier;
                            if (carrier != null && carrier.equals(newWifiCarrier)) {
                                return;
                            }
                        }

                        lastConnectionType = connectionState;
                        lastCarrier = newWifiCarrier;
                        // The cellular snapshot no longer describes the current state, so it is
                        // set back to not set.
                        resetSignalValues();
                        broadcastConnection(context, connectionInfo);
                        long timestamp = lastTimestamp = connectionInfo.timestamp;
                        // This call passes true where the cellular path passes false;
                        // reportDetails is passed through as it stands.
                        ConnectionInformation2.createConnectionReport(context, connectionInfo, true,
                                reportDetails, timestamp);
                        return;
                    }
                    case MOBILE:
                    case MOBILE_ROAMING:
                    case CALL_SERVICE_ONLY:
                    case CALL_SERVICE_ONLY_ROAMING:
                    case NO_SERVICE: {
                        int newNetworkType = connectionInfo.networkType;
                        long newBytesSent = connectionInfo.bytesSent;
                        int newSignalLevel = connectionInfo.signalLevel;
                        int newSampleCount = connectionInfo.sampleCount;
                        int newPacketLoss = connectionInfo.packetLoss;
                        int newRetryCount = connectionInfo.retryCount;
                        int newJitter = connectionInfo.jitter;
                        int newCellCount = connectionInfo.cellCount;
                        int newThroughput = connectionInfo.throughput;
                        int newDuration = connectionInfo.duration;
                        // A cellular record is skipped only when the state and all ten values
                        // match; a change in signalLevel alone, for example, is reported.
                        if (previousState == connectionState && lastBytesSent == newBytesSent
                                && lastNetworkType == newNetworkType && lastSignalLevel == newSignalLevel
                                && lastSampleCount == newSampleCount && lastCellCount == newCellCount
                                && lastThroughput == newThroughput && lastPacketLoss == newPacketLoss
                                && lastRetryCount == newRetryCount && lastJitter == newJitter
                                && lastDuration == newDuration) {
                            return;
                        }

                        lastConnectionType = connectionState;
                        setSignalValues(newNetworkType, newBytesSent, newSignalLevel, newSampleCount, newPacketLoss,
                                newRetryCount, newJitter, newCellCount, newThroughput, newDuration);
                        // lastCarrier becomes "", so a later Wi-Fi record is compared against an
                        // empty carrier.
                        lastCarrier = "";
                        broadcastConnection(context, connectionInfo);
                        lastTimestamp = connectionInfo.timestamp;
                        // States in this group that fail a1_2.isMobile are stored and broadcast
                        // but get no report.
                        if (a1_2.isMobile(connectionState)) {
                            ConnectionInformation2.createConnectionReport(context, connectionInfo, false,
                                    reportDetails, lastTimestamp);
                        }
                        return;
                    }
                    default:
                        // Any other state, such as ETHERNET or NONE, is reported only when the
                        // type itself changes.
                        if (previousState == connectionState) {
                            return;
                        }

                        lastConnectionType = connectionState;
                        lastCarrier = "";
                        broadcastConnection(context, connectionInfo);
                        lastTimestamp = connectionInfo.timestamp;
                        return;
                }
            } catch (Exception ex) {
                LogRegistry.dispatch(LogLevel.ERROR.level, "TUConnectivityReceiver",
                        "Error in conn receiver: check conn state: " + ex.getMessage(), ex);
                return;
            }
        }
    }

    public static void handleWifiState(Context context, NetworkInfo.DetailedState wifiState,
            SupplicantState wifiSupState, long now) {
        // Starting association, or a full disconnect, discards any timings left from an earlier
        // attempt.
        if (wifiState == NetworkInfo.DetailedState.CONNECTING && wifiSupState == SupplicantState.ASSOCIATING) {
            resetTimers();
        }

        if (wifiState == NetworkInfo.DetailedState.DISCONNECTED && wifiSupState == SupplicantState.DISCONNECTED) {
            resetTimers();
        }

        // Association restarts the clock at connectingTime and clears authenticating, so the next
        // AUTHENTICATING is stamped.
        if (wifiState == NetworkInfo.DetailedState.CONNECTING && wifiSupState == SupplicantState.ASSOCIATED) {
            resetTimers();
            connectingTime = now;
            authenticating = false;
            LogRegistry.dispatch(LogLevel.DEBUG.level, "TUConnectivityReceiver",
                    MessageText.withNumber("CONNECTING: ", now), null);
        } else if (wifiState == NetworkInfo.DetailedState.AUTHENTICATING) {
            // The authenticating flag keeps the first AUTHENTICATING time of an attempt and
            // ignores repeats.
            if (!authenticating) {
                authenticatingTime = now;
                authenticating = true;
                LogRegistry.dispatch(LogLevel.DEBUG.level, "TUConnectivityReceiver",
                        MessageText.withNumber("AUTHENTICATING: ", now), null);
            }
        } else if (wifiState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            authenticating = false;
            // Only the first OBTAINING_IPADDR of an attempt is stamped. With authenticatingTime
            // 1000 and obtainingIpTime 1500, ipObtainDuration is 500. With no authentication but
            // connectingTime 900, it is 600. With neither, it stays not set.
            if (!obtainingIp) {
                obtainingIp = true;
                obtainingIpTime = now;
                LogRegistry.dispatch(LogLevel.DEBUG.level, "TUConnectivityReceiver",
                        MessageText.withNumber("OBTAINING IP ADDRESS: ", now), null);
                long authTime = authenticatingTime;
                b_2 defaults = l1_2.a;
                long notSet = -32768;
                if (authTime != notSet) {
                    ipObtainDuration = obtainingIpTime - authTime;
                } else {
                    long connTime = connectingTime;
                    if (connTime != notSet) {
                        ipObtainDuration = obtainingIpTime - connTime;
                    } else {
                        ipObtainDuration = notSet;
                    }
                }
            }
        }

        if (wifiSupState == SupplicantState.COMPLETED) {
            LogRegistry.dispatch(LogLevel.DEBUG.level, "TUConnectivityReceiver",
                    MessageText.withNumber("SupplicantState.COMPLETED: ", now), null);

            supplicantCompleted = true;
            // If no CONNECTING state was seen, supplicant completion reports the connection
            // itself. Otherwise reporting waits for CONNECTED in handleNetworkState, which accepts
            // it because supplicantCompleted is now true.
            if (!connecting) {
                // With no earlier known connection state, both durations become -16384 instead of
                // being measured.
                if (lastConnectionType == ConnectionType.UNKNOWN) {
                    b_2 defaults = l1_2.a;
                    ipObtainDuration = connectDuration = -16384;
                } else {
                    long ipTime = obtainingIpTime;
                    b_2 defaults = l1_2.a;
                    long notSet = -32768;
                    if (ipTime != notSet) {
                        connectDuration = now - ipTime;
                    } else {
                        connectDuration = notSet;
                    }
                }

                if (a1_2.isWifi(ConnectionInformation2.getConnectivityState(context))) {
                    TestResult connectionInfo = createConnectionInfo(context, now,
                            ConnectionInformation2.getConnectivityState(context));
                    boolean enabled = a1_2.collectWifiDetails;
                    // With a1_2.collectWifiDetails false, both durations are sent as -16384.
                    connectionInfo.latency = enabled ? ipObtainDuration : -16384;
                    connectionInfo.bytesReceived = enabled ? connectDuration : -16384;
                    // Timers are reset before updateConnection; the record already holds the
                    // durations, and the next attempt starts clean.
                    resetTimers();
                    updateConnection(context, connectionInfo);
                }
            }
        }
    }

    public static void handleNetworkState(Context context, NetworkInfo.State networkState, long now) {
        // Losing the network clears connecting and connected and sets connectDuration to -16384,
        // so the connectivity-change path skips its Wi-Fi durations.
        if (networkState == NetworkInfo.State.DISCONNECTING || networkState == NetworkInfo.State.DISCONNECTED) {
            LogRegistry.dispatch(LogLevel.DEBUG.level, "TUConnectivityReceiver", "NetworkInfo.State.CONNECTING: ", null);
            connected = false;
            connecting = false;
            b_2 defaults = l1_2.a;
            connectDuration = -16384;
        }

        if (networkState == NetworkInfo.State.CONNECTING) {
            LogRegistry.dispatch(LogLevel.DEBUG.level, "TUConnectivityReceiver", "NetworkInfo.State.CONNECTING: ", null);
            // Setting connecting also tells handleWifiState to leave reporting to the CONNECTED
            // case below.
            connecting = true;
        }

        if (networkState == NetworkInfo.State.CONNECTED) {
            LogRegistry.dispatch(LogLevel.DEBUG.level, "TUConnectivityReceiver", "NetworkInfo.State.CONNECTED: ", null);

            // A CONNECTED state with neither a prior CONNECTING state nor supplicant completion is
            // not treated as a measured connection.
            if (!connecting && !supplicantCompleted) {
                connected = false;
                connecting = false;
            } else {
                connected = true;
                if (lastConnectionType == ConnectionType.UNKNOWN) {
                    b_2 defaults = l1_2.a;
                    ipObtainDuration = connectDuration = -16384;
                } else {
                    long ipTime = obtainingIpTime;
                    b_2 defaults = l1_2.a;
                    long notSet = -32768;
                    // For example, obtainingIpTime 1500 and now 2300 give connectDuration 800;
                    // with no address time it stays not set.
                    if (ipTime != notSet) {
                        connectDuration = now - ipTime;
                    } else {
                        connectDuration = notSet;
                    }
                }

                // Only Wi-Fi states build and report a record here. For any other state connected
                // stays true, and the connectivity-change path checks that flag.
                ConnectionType connectionState = ConnectionInformation2.getConnectivityState(context);
                if (a1_2.isWifi(connectionState)) {
                    TestResult connectionInfo = createConnectionInfo(context, now, connectionState);
                    boolean enabled = a1_2.collectWifiDetails;
                    connectionInfo.latency = enabled ? ipObtainDuration : -16384;
                    connectionInfo.bytesReceived = enabled ? connectDuration : -16384;
                    resetTimers();
                    updateConnection(context, connectionInfo);
                }
            }
        }
    }

    /**
     * Sends the record as a local broadcast with action "tusdk_7". Each field, including the Wi-Fi
     * durations held in latency and bytesReceived, goes under a fixed key, so a receiver reading
     * an old key name after a rename would get nothing.
     */
    public static void broadcastConnection(Context context, TestResult connectionInfo) {
        LocalBroadcaster instance = LocalBroadcaster.getInstance(context);
        Intent intent = new Intent();
        intent.setAction("tusdk_7");
        intent.putExtra("tusdk_8", connectionInfo.status.getId());
        intent.putExtra("tusdk_16", connectionInfo.latency);
        intent.putExtra("tusdk_17", connectionInfo.jitter);
        intent.putExtra("tusdk_20", connectionInfo.carrier);
        intent.putExtra("tusdk_23", connectionInfo.bytesSent);
        intent.putExtra("tusdk_21", connectionInfo.bytesReceived);
        intent.putExtra("tusdk_22", connectionInfo.signalLevel);
        intent.putExtra("tusdk_24", connectionInfo.locationInfo);
        intent.putExtra("tusdk_25", connectionInfo.ipAddress);
        intent.putExtra("tusdk_26", connectionInfo.cellCount);
        intent.putExtra("tusdk_27", connectionInfo.sampleCount);
        intent.putExtra("tusdk_32", connectionInfo.accuracy);
        intent.putExtra("tusdk_28", connectionInfo.networkName);
        intent.putExtra("tusdk_29", connectionInfo.networkType);
        intent.putExtra("tusdk_30", connectionInfo.label);
        intent.putExtra("tusdk_31", connectionInfo.pingCount);
        intent.putExtra("tusdk_9", connectionInfo.timestamp);
        intent.putExtra("tusdk_18", connectionInfo.packetLoss);
        intent.putExtra("tusdk_19", connectionInfo.throughput);
        intent.putExtra("tusdk_33", connectionInfo.retryCount);
        intent.putExtra("tusdk_34", connectionInfo.resultCode);
        intent.putExtra("tusdk_35", connectionInfo.serverName);
        intent.putExtra("tusdk_36", connectionInfo.serverUrl);
        intent.putExtra("tusdk_37", connectionInfo.performedState);
        intent.putExtra("tusdk_38", connectionInfo.duration);
        intent.putExtra("tusdk_51", connectionInfo.history);
        intent.putExtra("tusdk_52", connectionInfo.errorState);
        intent.putExtra("tusdk_50", connectionInfo.routeInfo);
        intent.putExtra("tusdk_53", connectionInfo.errorMessage);
        intent.putExtra("tusdk_54", connectionInfo.tagList);
        intent.putExtra("tusdk_55", connectionInfo.callState);
        intent.putExtra("tusdk_56", connectionInfo.sessionInfo);
        intent.putExtra("tusdk_57", connectionInfo.serviceState);
        intent.putExtra("tusdk_58", connectionInfo.dataState);
        intent.putExtra("tusdk_59", connectionInfo.modeState);
        intent.putExtra("tusdk_60", connectionInfo.summary);
        intent.putExtra("tusdk_61", connectionInfo.quality);
        intent.putExtra("tusdk_62", connectionInfo.completed);

        instance.sendBroadcast(intent);
    }

    /**
     * States passing a1_2.isWifi get a WifiConnectionInfo record, and the four cellular states get a
     * cell record. Every other state gets a record with details skipped.
     */
    public static TestResult createConnectionInfo(Context context, long time, ConnectionType connectionType) {
        // If SignalMonitor throws TelephonyManagerException, null is handed to the SIM
        // configuration in place of a manager.
        TelephonyManager telephonyManager = null;

        try {
            SignalMonitor mon = SignalMonitor.getInstance();
            telephonyManager = mon.getTelephonyManager();
        } catch (TelephonyManagerException ignored) {}

        PrefsStore.getSimConfiguration(context).setTelephonyManager(telephonyManager);

        // A Wi-Fi state is kept only when ConnectionInformation2.isOnWifi confirms the device is
        // on Wi-Fi; otherwise the Wi-Fi record is built with UNKNOWN.
        if (a1_2.isWifi(connectionType)) {
            ConnectionType wifiType;
            if (ConnectionInformation2.isOnWifi(context, false)) {
                wifiType = connectionType;
            } else {
                wifiType = ConnectionType.UNKNOWN;
            }

            WifiConnectionInfo wifiInfo = new WifiConnectionInfo(context, time, wifiType);
            return new TestResult(wifiInfo);
        } else {
            if (connectionType != ConnectionType.MOBILE && connectionType != ConnectionType.CALL_SERVICE_ONLY
                    && connectionType != ConnectionType.MOBILE_ROAMING && connectionType != ConnectionType.CALL_SERVICE_ONLY_ROAMING) {
                if (connectionType == ConnectionType.ETHERNET) {
                    return new TestResult(new ConnectionInformation(time, connectionType, true));
                } else {
                    return new TestResult(new ConnectionInformation(time, connectionType, true));
                }
            } else {
                // The cellular record is built for the same time and connection type as the
                // request.
                CellConnectionInfo cellInfo = new CellConnectionInfo(context, time, connectionType);
                return new TestResult(cellInfo);
            }
        }
    }

    /**
     * Puts every cellular snapshot field back to -32768, the not-set value also used at start-up.
     */
    public static void resetSignalValues() {
        b_2 defaults = l1_2.a;
        lastNetworkType = -32768;
        lastBytesSent = -32768;
        lastSignalLevel = -32768;
        lastSampleCount = -32768;
        lastPacketLoss = -32768;
        lastRetryCount = -32768;
        lastJitter = -32768;
        lastCellCount = -32768;
        lastThroughput = -32768;
        lastDuration = -32768;
    }

    /**
     * Clears all phase times, derived durations and phase flags; the handlers call it when an
     * attempt begins, ends or has been reported.
     */
    public static void resetTimers() {
        b_2 defaults = l1_2.a;
        long notSet = -32768;
        connectingTime = notSet;
        authenticatingTime = notSet;
        ipObtainDuration = notSet;
        obtainingIpTime = notSet;
        connectDuration = notSet;
        authenticating = false;
        connected = false;
        connecting = false;
        supplicantCompleted = false;
        obtainingIp = false;
    }
}
