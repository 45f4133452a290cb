package app.telemetry;

import org.json.JSONObject;

/**
 * Keeps the last location fix across runs.
 */
public final class LastLocationStore {

    /**
     * Stores the fix as the "loc_8" JSON that GoogleLocationService.restoreLastKnownLocation reads
     * back. A value JSON cannot hold leaves the stored fix as it was.
     */
    public static void publishLocation(double lat, double lng, double altitude, double speed, double bearing,
                                       double accuracy, double verticalAccuracy, long elapsedNanos, long wallMillis) {
        try {
            JSONObject fix = new JSONObject();
            fix.put("lastKnownLat", lat);
            fix.put("lastKnownLng", lng);
            fix.put("lastKnownSpeed", speed);
            fix.put("lastKnownAltitude", altitude);
            fix.put("lastKnownBearing", bearing);
            fix.put("lastKnownHorizontalAccuracy", accuracy);
            fix.put("lastKnownVerticalAccuracy", verticalAccuracy);
            fix.put("lastLocationChange", elapsedNanos);
            fix.put("lastLocationChangeInDeviceTime", wallMillis);
            PrefsHelper.setString(SdkState.context, "loc_8", fix.toString());
        } catch (Exception ignored) {
            // the previous fix stays stored
        }
    }
}
