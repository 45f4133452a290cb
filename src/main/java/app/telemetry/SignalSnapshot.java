/*
 * Holds one shared set of radio and traffic readings in static fields, each starting at -16384
 * except networkType, which starts at 0.
 */
package app.telemetry;

import java.util.Locale;

public class SignalSnapshot {
    public static int rssi = -16384;
    public static int rsrp = -16384;
    public static int rsrq = -16384;

    public static float snr = -16384;

    public static long timestampMs = -16384; // Milliseconds
    public static int dataState = -16384;
    public static int networkType;


    public static long bytesReceived = -16384;

    public static long bytesSent = -16384;

    public static long packetsReceived = -16384;

    public static long packetsSent = -16384;

    public static long durationMs = -16384;
    public static long latencyMs = -16384;
    public static long jitterMs = -16384;
    public static long lossCount = -16384;

    @Override
    public String toString() {
        // Prints all 15 values in fixed order inside brackets; Locale.ENGLISH keeps the decimal
        // point for snr, which %f shows with six decimals, e.g. -16384.000000.
        return String.format(Locale.ENGLISH,
                "[%d,%d,%d,%f,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d]", rssi, rsrp, rsrq, snr, timestampMs, dataState, networkType, bytesReceived, bytesSent, packetsReceived, packetsSent, durationMs, latencyMs, jitterMs, lossCount);
    }
}
