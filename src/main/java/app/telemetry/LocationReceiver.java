/*
 * Starts and stops location collection and turns each location broadcast into a recorded
 * LocationChange event. connectLocationServices registers the shared static receiver once, copies
 * interval and accuracy settings into the GoogleLocationService held in SdkState.eventLog, then
 * connects and requests updates. removeLocationUpdates undoes the registration and stops that
 * service. The static registered flag and expiryMillis deadline tie the two together, so a connect
 * after a remove registers again and opens a fresh ten-second quiet period.
 */
package app.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.EventRecorder;
import com.tutelatechnologies.sdk.framework.EventType;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.SamplingPolicy;
import com.tutelatechnologies.sdk.framework.SamplingPolicyFactory;

public class LocationReceiver {
    private static final String TAG = "TNAT_LISTENER_Location";

/**
 * locReceiver
 */
    public static BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        // Runs for each broadcast on the registered filter; a failure while recording is logged
        // and swallowed, and the receiver stays registered for later broadcasts.
        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorReporter.logInfo(TAG, "new Location Received");
            // location broadcasts arriving right after registration are ignored
            if (System.currentTimeMillis() > expiryMillis) {
                try {
                    EventRecorder.recordEvent(EventType.LocationChange, 0L);
                } catch (Exception e) {
                    ErrorReporter.logThrowable(TAG, "NEW Location Received Error.", e);
                }
            }
        }
    };
    /**
     * keep track on if we register location receiver(locReceiver)
     */

    public static boolean registered = false;
    /**
     * Deadline in epoch milliseconds. Example: registering at 1,000,000 sets 1,010,000; broadcasts
     * at 1,005,000 and at exactly 1,010,000 are ignored because the test is strictly greater, and
     * one at 1,010,001 is recorded.
     */
    public static long expiryMillis = 0;

    /**
     * Returns an array of [lat, lng, alt, acc, vAcc] in String form.
     */
    public static String toSettingsString() {
        // Reads the current static values from GoogleLocationService at call time and joins them
        // with commas and no spaces.
        return "[" + GoogleLocationService.roundedLat
                + ","
                + GoogleLocationService.roundedLng
                + ","
                + GoogleLocationService.altitude
                + ","
                + GoogleLocationService.accuracy
                + ","
                + GoogleLocationService.verticalAccuracy
                + "]";

    }

    /**
     * Removes all location services for the SDK.
     */
    public static void removeLocationUpdates() {
        ErrorReporter.logInfo(TAG, "Removing location services");
        // unregister the location broadcast receiver
        if (registered && locationReceiver != null) {
            LocalBroadcaster.getInstance(SdkState.context).unregisterReceiver(locationReceiver);
            registered = false;
        }

        // remove location listener
        GoogleLocationService loc = SdkState.eventLog;
        if (loc != null) loc.stopLocationUpdates();
    }

    /**
     * register location receiver for location updates and connects the location service
     */
    public static void connectLocationServices(final boolean poll) {
        ErrorReporter.logInfo(TAG, "connect To Location Services ");
        // cancel and return any location request from background if background location is restricted.
        if (AppStateMonitor.isBackgroundEligible(AppStateMonitor.backgroundState)) {

            // When this check is true, the method logs, reloads the last stored location and tears
            // everything down, returning before any receiver is registered or settings are
            // applied.
            ErrorReporter.logWarning(TAG, "STOPPING LOCATION RECEIVER: BG LOCATION RESTRICTION " + "isBackgroundLocationAccessGranted 1: " + (ProbeSettings.backgroundLocationPermission == 1 && !SdkState.getHelper().backgroundLocationRestricted) + " isBackgroundLocationAccessGranted 2: " + a1_2.isBackgroundLocationGranted(SdkState.context));
            //load previous values
            GoogleLocationService.restoreLastKnownLocation();
            removeLocationUpdates();
            return;
        }

        if (!poll && GoogleLocationService.getAvailability() == 3) {
            //the issue was transient try again to see if its issue is resolved
            GoogleLocationService.availability = 0;
        }

        if (!registered) {
            // The ten-second window is set together with registration, so it restarts only when
            // the receiver is newly registered, not on every connect.
            expiryMillis = System.currentTimeMillis() + 10L * 1000L;
            // register android location update
            IntentFilter intentFilter = new IntentFilter("tusdk_10");
            // register android location update and guard against double registration
            LocalBroadcaster.getInstance(SdkState.context).registerReceiver(locationReceiver, intentFilter);
            registered = true;

        }
        // Settings are in seconds and scaled to milliseconds, e.g. an activeLocationInterval of 30
        // gives 30000. A poll call on API 23 or later swaps in backgroundLocationInterval for
        // minTime.
        long minTime = SdkState.getHelper().activeLocationInterval * 1000L;
        long priority = SdkState.getHelper().passiveLocationInterval * 1000L;
        if (poll && Build.VERSION.SDK_INT > 22) {
            minTime = SdkState.getHelper().backgroundLocationInterval * 1000L;
        }

        ErrorReporter.logDebug(TAG, "Init GooglePlayServ - BG:" + poll + ",A:" + minTime + ", P:" + priority);
        if (SdkState.eventLog == null) {
            SdkState.eventLog = new GoogleLocationService();
        }

        GoogleLocationService loc = SdkState.eventLog;
        if (loc != null) {
            Context context = SdkState.context;
            long maxWaitTime = SdkState.getHelper().locationMaxWaitTime;
            SamplingPolicy samplingPolicy = SamplingPolicyFactory.create(SdkState.getHelper().samplingPolicyCode);
            boolean highAccuracy = SdkState.getHelper().highAccuracyEnabled;
            int locationMode = poll ? SdkState.getHelper().backgroundLocationMode : SdkState.getHelper().foregroundLocationMode;
            // Both static flags are set before the try, so they hold these values even when
            // permission is missing or connecting throws.
            GoogleLocationService.connecting = true;
            GoogleLocationService.locationDisabled = false;
            try {
                loc.appContext = context;
                // drop any previous connection before applying the new settings
                if (loc.fusedClient != null || loc.apiClient != null) {
                    loc.stopLocationUpdates();
                }
                // Settings are copied onto the service before connectClient or any start call in
                // this method; later calls reuse the same service and overwrite them.
                loc.fastestInterval = priority;
                loc.interval = minTime;
                loc.maxWaitTime = maxWaitTime;
                loc.priority = samplingPolicy;
                loc.useFastInterval = highAccuracy;
                loc.minUpdateSeconds = locationMode;
                if (!a1_2.hasLocationPermission(context)) {
                    LogRegistry.dispatch(LogLevel.WARNING.level, "TUGoogleLocationService",
                            "No Location permissions enabled.", null);
                    GoogleLocationService.restoreLastKnownLocation();
                } else {
                    loc.connectClient();
                    // Compares the library constant GOOGLE_PLAY_SERVICES_VERSION_CODE with
                    // 11717000: at or above it, updates start right after connectClient; below it,
                    // the GoogleApiClient path is taken.
                    if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11717000) {
                        loc.startLocationUpdates();
                    } else {
                        if (!GoogleLocationService.connected) {
                            GoogleApiClient apiClient = loc.apiClient;
                            if (apiClient != null) {
                                apiClient.connect();
                                // Returning here skips the request on this call. On this path,
                                // updates are requested only when connected is set and the
                                // client exists.
                                return;
                            }
                        }
                        // Reached when already connected or when no apiClient exists; updates are
                        // requested only if both hold.
                        if (GoogleLocationService.connected && loc.apiClient != null) {
                            loc.startLocationUpdates();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from these steps is logged at error level and not rethrown, so the
                // caller gets no sign that connecting failed.
                LogRegistry.dispatch(LogLevel.ERROR.level, "TUGoogleLocationService",
                        "Failed connect to Google Play Services", e);
            }
        }


    }


}
