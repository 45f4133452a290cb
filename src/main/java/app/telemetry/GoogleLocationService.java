/*
 * Wraps Google Play Services fused location in one of two ways, chosen by comparing
 * GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE with 11717000: a
 * FusedLocationProviderClient, or a GoogleApiClient whose connection callbacks this class
 * receives. The expected order is connectClient, which also fills the request through
 * updateRequest, then startLocationUpdates, and stopLocationUpdates to end. Every fix, whether
 * from the last-location query or from locationCallback, goes through handleLocation. That method
 * filters mock fixes, validates and optionally rounds the coordinates, stores them in static
 * fields shared by all instances, publishes them to LastLocationStore and sends a throttled
 * broadcast. restoreLastKnownLocation refills the same statics from a stored JSON record.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;


import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.EventRecorder;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.SamplingPolicy;

import java.math.BigDecimal;
import java.util.concurrent.Executor;


import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    // marks a value that is not available
    private static final int NOT_SET = -32768;
    // marks a value that the provider did not report or reported out of range
    private static final int OUT_OF_BOUNDS = -16384;
    /**
     * Guards connectClient only; the measurement statics are guarded by stateLock instead, so the
     * two locks are independent of each other.
     */
    public static final Object serviceLock = new Object();
    /**
     * Set only on the older branch; stopLocationUpdates sets it back to null after disconnecting,
     * so the next connectClient builds a fresh client.
     */
    public GoogleApiClient apiClient = null;
    /**
     * Created once by connectClient on the newer branch; startLocationUpdates returns early while
     * it is null.
     */
    public FusedLocationProviderClient fusedClient = null;
    /**
     * Created lazily by startLocationUpdates and reused for the success listeners of both task
     * queries.
     */
    public Executor callbackExecutor = null;
    public Context appContext = null;
    /**
     * Filled from the interval fields and priority by updateRequest, so changes to those fields
     * reach it only when updateRequest runs.
     */
    public LocationRequest locationRequest = new LocationRequest();
    /**
     * Used only on the older branch, where it keeps startLocationUpdates from registering
     * locationCallback twice; stopLocationUpdates clears it.
     */
    public boolean requestStarted = false;
    /**
     * Smallest displacement in meters passed to the request.
     */
    public long minDisplacement = 20L;
    /**
     * Both intervals are in milliseconds: 10000 is 10 seconds and 900000 is 15 minutes.
     * handleLocation also uses one of them, chosen by useFastInterval, as the broadcast throttle
     * window.
     */
    public long fastestInterval = 10000L;
    public long interval = 900000L;
    public long maxWaitTime = 0L;
    /**
     * Statics shared by all instances: the rounded pair is what gets published and restored, while
     * the raw pair keeps the provider's values so the rounding error can be measured. Each starts
     * at NOT_SET in the static block.
     */
    public static double roundedLat;
    public static double rawLat;
    public static double roundedLng;
    public static double rawLng;
    public static double altitude;
    public static double speed;
    public static double bearing;
    public static double accuracy;
    public static double verticalAccuracy;
    public static boolean connecting;
    public static boolean connected;
    /**
     * Time of the last accepted fix, kept in two clocks: the fix's elapsed-realtime nanoseconds
     * and the device wall clock in milliseconds. secondsSinceLastFix prefers the wall clock when
     * it is positive.
     */
    public static long lastChangeNanos;
    public static long lastChangeMillis;
    /**
     * 0 until the first report, 1 when location is available, 2 when it is not, and 3 after a
     * stored fix is restored; getAvailability can also report 3.
     */
    public static int availability;
    /**
     * Once set, handleLocation returns at its first check for every later fix; this class never
     * clears it.
     */
    public static boolean locationDisabled;
    /**
     * Last fix flagged as mock. It is shared statically, while mockCount belongs to each instance.
     */
    public static Location mockLocation;
    public int mockCount = 0;
    /**
     * priority is fed to the request through toLocationPriority. useFastInterval picks
     * fastestInterval instead of interval as the broadcast throttle window. minUpdateSeconds, when
     * above 0, sets a further minimum gap in seconds between broadcasts.
     */
    public SamplingPolicy priority;
    public boolean useFastInterval;
    public int minUpdateSeconds;
    /**
     * Guards the static measurement state in handleLocation; it is assigned in the static block.
     */
    public static final Object stateLock;
    /**
     * elapsedRealtime of the last broadcast, or of the first accepted fix; 0 means none yet.
     */
    public static long lastUpdateTime;
    /**
     * The same object is registered with either branch and is also the handle used to remove
     * updates, so it must not be replaced between start and stop.
     */
    public LocationCallback locationCallback;

    public GoogleLocationService() {
        this.priority = SamplingPolicy.PRIORITY_BALANCED_POWER_ACCURACY;
        this.useFastInterval = false;
        this.minUpdateSeconds = 0;
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // 1 means available and 2 not available, the same mapping the task listener in
                // startLocationUpdates uses.
                GoogleLocationService.availability = locationAvailability.isLocationAvailable() ? 1 : 2;
                LogRegistry.dispatch(LogLevel.DEBUG.level, "TUGoogleLocationService", "Location up to date = " + GoogleLocationService.availability, (Throwable)null);
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the newest location of a batched result is handled; earlier ones in the
                // result are dropped.
                GoogleLocationService.this.handleLocation(locationResult.getLastLocation());
            }
        };
    }

    public static int getAvailability() {
        // Returns 3 when AppStateMonitor.isNotForeground is true and a1_2.isBackgroundRestricted
        // is false for SdkState.context; otherwise returns the stored code.
        return AppStateMonitor.isNotForeground() && !a1_2.isBackgroundRestricted(SdkState.context) ? 3 : availability;
    }

    public static boolean hasLastLocation() {
        // Both rounded coordinates must differ from NOT_SET, so an OUT_OF_BOUNDS coordinate still
        // counts as present.
        return roundedLat != NOT_SET && roundedLng != NOT_SET;
    }

    public static int secondsSinceLastFix() {
        // Uses wall-clock milliseconds when a device time is stored, and otherwise the
        // elapsed-realtime difference in nanoseconds divided down to milliseconds. For example, a
        // fix stored 12,500 ms ago gives 12 after integer division.
        int secondsSinceLastFix = (int)((lastChangeMillis > 0L ? System.currentTimeMillis() - lastChangeMillis : (SystemClock.elapsedRealtimeNanos() - lastChangeNanos) / 1000000L) / 1000L);
        // A negative gap, as when the wall clock was set back, is reported as NOT_SET.
        if (secondsSinceLastFix < 0) {
            secondsSinceLastFix = NOT_SET;
        }

        return secondsSinceLastFix;
    }

    // restores the last stored fix and marks availability as stale
    public static void restoreLastKnownLocation() {
        // Set before reading, so availability stays 3 even when nothing is stored or parsing
        // fails.
        availability = 3;
        // The record is JSON under the key loc_8; when the key is absent, only availability
        // changes.
        String stored = PrefsHelper.getStringOrDefault(SdkState.context, "loc_8", null);
        if (stored != null) {
            try {
                JSONObject object = new JSONObject(stored);
                // Fields are read in order, so a missing key throws part way through and leaves
                // the fields already read updated. rawLat and rawLng are not restored.
                roundedLat = object.getDouble("lastKnownLat");
                roundedLng = object.getDouble("lastKnownLng");
                speed = object.getDouble("lastKnownSpeed");
                altitude = object.getDouble("lastKnownAltitude");
                bearing = object.getDouble("lastKnownBearing");
                accuracy = object.getDouble("lastKnownHorizontalAccuracy");
                verticalAccuracy = object.getDouble("lastKnownVerticalAccuracy");
                lastChangeNanos = object.getLong("lastLocationChange");
                // Records without the device-time key leave lastChangeMillis as it was.
                if (object.has("lastLocationChangeInDeviceTime")) {
                    lastChangeMillis = object.getLong("lastLocationChangeInDeviceTime");
                }
            } catch (JSONException e) {
                ErrorReporter.logErrorMessage("TUGoogleLocationService", "Error retrieving stale location: " + e.getMessage(), null);
            }
        }
    }

    /**
     * Rounds half up to roundDigits decimal places (rounding mode 4 is BigDecimal.ROUND_HALF_UP);
     * for example, 3 digits turn 12.34567 into 12.346. Any exception returns the input unchanged.
     */
    public final double roundCoordinate(double coord){
        double result = coord;

        try {
            BigDecimal v = BigDecimal.valueOf(coord);
            v = v.setScale(SdkState.getHelper().roundDigits, 4);
            result = v.doubleValue();
        } catch (Exception ignored) {
            // keep the unrounded value
        }

        return result;
    }

    public final void handleLocation(Location location) {
        // Runs under stateLock so that only one fix at a time updates the shared statics; a null
        // location is ignored.
        synchronized(stateLock) {
            if (GoogleLocationService.locationDisabled) {
                return;
            }

            if (location != null) {
                try {
                    // ver is checked below because vertical accuracy on Location needs API level
                    // 26.
                    int ver = Build.VERSION.SDK_INT;
                    if (location.isFromMockProvider()) {
                        // A mock fix is never handled itself; it becomes the reference point and
                        // restarts the skip counter.
                        GoogleLocationService.mockLocation = location;
                        this.mockCount = 0;
                        return;
                    }

                    // skip fixes close to the last mock location, at most five times
                    if (GoogleLocationService.mockLocation != null && location.distanceTo(GoogleLocationService.mockLocation) < 500.0F) {
                        // Trace: a mock fix sets the counter to 0, and the next five real fixes
                        // within 500 m return after raising it to 5. The sixth such fix clears
                        // mockLocation and is processed.
                        if (this.mockCount < 5) {
                            ++this.mockCount;
                            return;
                        }

                        GoogleLocationService.mockLocation = null;
                    }

                    long tmpLastUpdateTime = 0L;
                    // elapsedRealtime is monotonic, so the throttle below is not affected by
                    // changes to the wall clock.
                    tmpLastUpdateTime = SystemClock.elapsedRealtime();
                    // An out-of-range latitude or longitude sets both its raw and rounded values
                    // to OUT_OF_BOUNDS; rounding applies only when roundDigits is 0 or more.
                    if (location.getLatitude() >= -90.0 && location.getLatitude() <= 90.0) {
                        rawLat = location.getLatitude();
                        roundedLat = SdkState.getHelper().roundDigits >= 0 ? roundCoordinate(rawLat) : rawLat;
                    } else {
                        rawLat = roundedLat = OUT_OF_BOUNDS;
                    }

                    if (location.getLongitude() >= -180.0 && location.getLongitude() <= 180.0) {
                        rawLng = location.getLongitude();
                        roundedLng = SdkState.getHelper().roundDigits >= 0 ? roundCoordinate(rawLng) : rawLng;
                    } else {
                        rawLng = roundedLng = OUT_OF_BOUNDS;
                    }

                    // Missing altitude, speed, bearing or accuracy becomes OUT_OF_BOUNDS, while a
                    // reported NaN becomes NOT_SET.
                    if (location.hasAltitude()) {
                        altitude = location.getAltitude();
                    } else {
                        altitude = OUT_OF_BOUNDS;
                    }

                    if (location.hasSpeed()) {
                        speed = location.getSpeed();
                        if (Double.isNaN(speed)) {
                            speed = NOT_SET;
                        }
                    } else {
                        speed = OUT_OF_BOUNDS;
                    }

                    if (location.hasBearing()) {
                        bearing = location.getBearing();
                        if (Double.isNaN(bearing)) {
                            bearing = NOT_SET;
                        }
                    } else {
                        bearing = OUT_OF_BOUNDS;
                    }

                    if (location.hasAccuracy()) {
                        accuracy = location.getAccuracy();
                        // The negated test also catches NaN, since every comparison with NaN is
                        // false.
                        if (!(accuracy >= 0.0)) {
                            accuracy = NOT_SET;
                        }

                        // widen the accuracy by the error introduced through rounding
                        if (SdkState.getHelper().roundDigits >= 0 && accuracy >= 0.0 && hasLastLocation() && roundedLat != OUT_OF_BOUNDS && roundedLng != OUT_OF_BOUNDS) {
                            Location actualLocation = new Location("Actual Loc");
                            actualLocation.setLatitude(rawLat);
                            actualLocation.setLongitude(rawLng);
                            Location roundedLocation = new Location("Rounded Loc");
                            roundedLocation.setLatitude(roundedLat);
                            roundedLocation.setLongitude(roundedLng);
                            float distance = actualLocation.distanceTo(roundedLocation);
                            accuracy += (double)distance;
                        }
                    } else {
                        accuracy = OUT_OF_BOUNDS;
                    }

                    // Below API level 26, or when no vertical accuracy is reported,
                    // verticalAccuracy keeps the previous fix's value; a reported 0 or NaN becomes
                    // NOT_SET.
                    if (ver > 25 && location.hasVerticalAccuracy()) {
                        verticalAccuracy = location.getVerticalAccuracyMeters();
                        if (verticalAccuracy != 0.0 && !Double.isNaN(verticalAccuracy)) {
                            verticalAccuracy = verticalAccuracy;
                        } else {
                            verticalAccuracy = NOT_SET;
                        }
                    }

                    // Both timestamps are updated only after every field has been set, so
                    // publishLocation receives one consistent set of values.
                    lastChangeNanos = location.getElapsedRealtimeNanos();
                    lastChangeMillis = System.currentTimeMillis();
                    // Publishing happens before the tracking flag check, so the fix that finds the
                    // flag cleared is still stored.
                    LastLocationStore.publishLocation(roundedLat, roundedLng, altitude, speed, bearing, accuracy, (double)verticalAccuracy, lastChangeNanos, lastChangeMillis);
                    // When a1_2.isFlagSet returns false for trackingFlag, locationDisabled turns
                    // on and EventRecorder.recordEvent(false, true) is called. Processing then
                    // stops here for this fix and for every later one.
                    if (!a1_2.isFlagSet(SdkState.getHelper().trackingFlag, false)) {
                        GoogleLocationService.locationDisabled = true;
                        EventRecorder.recordEvent(false, true);
                        return;
                    }

                    long triggerInterval = this.useFastInterval ? fastestInterval : interval;
                    // The first accepted fix only starts the throttle clock; no broadcast is sent
                    // for it.
                    if (lastUpdateTime == 0L) {
                        lastUpdateTime = tmpLastUpdateTime;
                        return;
                    }

                    // broadcast at most once per interval
                    long timeDiff = tmpLastUpdateTime - lastUpdateTime;
                    boolean throttleOk = true;
                    // The window allows one second of slack: with interval 900000, a gap of 899500
                    // ms passes this test. If minUpdateSeconds is 900, however, 899500 / 1000 =
                    // 899 is at most 900, so the next test still blocks it.
                    if (timeDiff < triggerInterval - 1000L) {
                        throttleOk = false;
                    }

                    if (minUpdateSeconds > 0 && timeDiff / 1000L <= minUpdateSeconds) {
                        throttleOk = false;
                    }

                    if (throttleOk) {
                        // The clock advances only when a broadcast is sent, so blocked fixes do
                        // not push the next broadcast further out.
                        lastUpdateTime = tmpLastUpdateTime;
                        Context context = appContext;
                        Intent intent = new Intent();
                        // Receivers registered for this action hear of each fix that passes the
                        // throttle.
                        intent.setAction("tusdk_10");
                        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
                    }
                } catch (Exception error) {
                    // Any exception is logged and the rest of the fix is dropped; fields already
                    // set by this call keep their new values.
                    LogRegistry.dispatch(LogLevel.WARNING.level, "TUGoogleLocationService", "Error during updating location: " + error.getMessage(), error);
                }

            }
        }
    }

    /**
     * Must run before startLocationUpdates, which needs fusedClient or apiClient. On the newer
     * branch it marks the service connected at once. On the older branch it builds the client with
     * this object as callbacks and the main handler, leaving connected false until onConnected,
     * and on later calls it copies apiClient.isConnected.
     */
    public final void connectClient() {
        synchronized(GoogleLocationService.serviceLock) {
            try {
                if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11717000) {
                    if (fusedClient == null) {
                        fusedClient = new FusedLocationProviderClient(appContext);
                    }

                    GoogleLocationService.connecting = false;
                    GoogleLocationService.connected = true;
                } else if (apiClient == null) {
                    GoogleLocationService.connected = false;
                    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(appContext);
                    builder.addConnectionCallbacks(this);
                    builder.addOnConnectionFailedListener(this);
                    builder.addApi(LocationServices.API);
                    apiClient = builder.setHandler(SdkController.mainHandler).build();
                } else {
                    GoogleLocationService.connected = apiClient.isConnected();
                }

                // Refills locationRequest from the current fields on every call, whichever branch
                // ran.
                updateRequest();
            } catch (Exception error) {
                LogRegistry.dispatch(LogLevel.WARNING.level, "TUGoogleLocationService", "Failed to retrieve Google Play Service client", error);
                // A failure leaves the service marked disconnected, which also keeps the older
                // branch from registering updates.
                GoogleLocationService.connected = false;
            }

        }
    }

    /**
     * Copies the interval, fastest interval, displacement, priority and max wait into
     * locationRequest, creating the request if it is null. Call it after changing those fields and
     * before startLocationUpdates registers the request.
     */
    public final void updateRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
        }

        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval(fastestInterval);
        locationRequest.setSmallestDisplacement((float)minDisplacement);
        locationRequest.setPriority(priority.toLocationPriority());
        locationRequest.setMaxWaitTime(maxWaitTime);
    }

    @SuppressLint("MissingPermission")
    public final void startLocationUpdates() {
        try {
            // Updates are delivered on the calling thread's looper, or on SdkController's
            // background looper when the caller has none; with no looper at all, no updates are
            // registered.
            Looper looper = Looper.myLooper();
            if (looper == null) {
                looper = SdkController.getBackgroundLooper();
            }

            // On the newer branch, the last location and availability are requested asynchronously
            // and their results run through callbackExecutor. requestLocationUpdates is called on
            // every call here, with no requestStarted check.
            if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11717000) {
                if (fusedClient == null) {
                    return;
                }

                if (callbackExecutor == null) {
                    // Routes task callbacks through SdkController.post and logs failures to
                    // post.
                    callbackExecutor = new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            try {
                                SdkController.post(command);
                            } catch (Exception error) {
                                LogRegistry.dispatch(LogLevel.ERROR.level, "TUGoogleLocationService", "Error getting last location: " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + ", " + error.getMessage(), error);
                            }

                        }
                    };
                }

                fusedClient.getLastLocation().addOnSuccessListener(callbackExecutor, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location lastLocation) {
                        GoogleLocationService.this.handleLocation(lastLocation);
                    }
                });
                fusedClient.getLocationAvailability().addOnSuccessListener(callbackExecutor, new OnSuccessListener<LocationAvailability>() {
                    @Override
                    public void onSuccess(LocationAvailability locationAvailability) {
                        GoogleLocationService.availability = locationAvailability.isLocationAvailable() ? 1 : 2;
                        LogRegistry.dispatch(LogLevel.DEBUG.level, "TUGoogleLocationService", "Location up to date = " + GoogleLocationService.availability, (Throwable)null);
                    }
                });
                if (looper != null) {
                    fusedClient.requestLocationUpdates(locationRequest, locationCallback, looper);
                }
            } else {
                // On the older branch, getLastLocation answers synchronously, and handleLocation
                // ignores a null result. Registration needs connected to be set, as onConnected
                // does, and requestStarted limits it to one registration.
                FusedLocationProviderApi fusedLocApi = LocationServices.FusedLocationApi;
                Location lastLocation = fusedLocApi.getLastLocation(apiClient);
                handleLocation(lastLocation);
                if (connected && !requestStarted && looper != null) {
                    fusedLocApi.requestLocationUpdates(apiClient, locationRequest, locationCallback, looper);
                    requestStarted = true;
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, new StringBuilder("Error start location updates: "), LogLevel.ERROR.level, "TUGoogleLocationService", error);
        }

    }

    public void stopLocationUpdates() {
        try {
            // The newer branch only removes the callback and keeps fusedClient. The older branch
            // acts only if a request was registered, then disconnects and drops apiClient.
            // connected is cleared in both cases.
            if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11717000) {
                if (fusedClient != null) {
                    fusedClient.removeLocationUpdates(locationCallback);
                }
            } else if (connected && requestStarted) {
                FusedLocationProviderApi fusedLocApi = LocationServices.FusedLocationApi;
                fusedLocApi.removeLocationUpdates(apiClient, locationCallback);
                apiClient.disconnect();
                apiClient = null;
                requestStarted = false;
            }

            GoogleLocationService.connected = false;
        } catch (Exception error) {
            ErrorReporter.report(error, new StringBuilder("Error remove location updates: "), LogLevel.WARNING.level, "TUGoogleLocationService", error);
        }

    }

    /**
     * Called by GoogleApiClient on the older branch; it returns when apiClient is null, as after
     * stopLocationUpdates. connected must be true before startLocationUpdates runs, because that
     * method checks it before registering; the tusdk_11 broadcast goes out first.
     */
    @Override
    @Deprecated
    public void onConnected(Bundle connectionHint) {
        try {
            if (apiClient == null) {
                return;
            }

            GoogleLocationService.connecting = false;
            GoogleLocationService.connected = true;
            Context context = appContext;
            Intent intent = new Intent();
            intent.setAction("tusdk_11");
            LocalBroadcaster.getInstance(context).sendBroadcast(intent);
            startLocationUpdates();
        } catch (Exception error) {
            ErrorReporter.report(error, new StringBuilder("Error in GooglePlay onConnected: "), LogLevel.WARNING.level, "TUGoogleLocationService", error);
        }

    }

    /**
     * Marks the service disconnected and asks the same client to reconnect; a later onConnected
     * then runs startLocationUpdates again.
     */
    @Override
    @Deprecated
    public void onConnectionSuspended(int cause) {
        GoogleLocationService.connected = false;
        if (apiClient != null) {
            apiClient.connect();
        }

    }

    /**
     * Resets the published coordinates and measurements to NOT_SET, so hasLastLocation turns
     * false; verticalAccuracy and the raw pair keep their values. A resolution is started only
     * when appContext is an Activity, which then receives the result under request code 9000.
     */
    @Override
    @Deprecated
    public void onConnectionFailed(ConnectionResult result) {
        LogRegistry.dispatch(LogLevel.INFO.level, "TUGoogleLocationService", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode(), (Throwable)null);
        GoogleLocationService.connecting = false;
        roundedLat = NOT_SET;
        roundedLng = NOT_SET;
        altitude = NOT_SET;
        accuracy = NOT_SET;
        speed = NOT_SET;
        bearing = NOT_SET;
        if (result.hasResolution()) {
            try {
                if (appContext instanceof Activity) {
                    LogRegistry.dispatch(LogLevel.INFO.level, "TUGoogleLocationService", "Failed but starting resolution", (Throwable)null);
                    ((Activity)appContext).startIntentSenderForResult(result.getResolution().getIntentSender(), 9000, (Intent)null, 0, 0, 0);
                } else {
                    LogRegistry.dispatch(LogLevel.INFO.level, "TUGoogleLocationService", "Failed and not starting resolution", (Throwable)null);
                }
            } catch (Exception error) {
                LogRegistry.dispatch(LogLevel.INFO.level, "TUGoogleLocationService", "Failed and error trying to find resolution:", error);
            }
        } else {
            LogRegistry.dispatch(LogLevel.INFO.level, "TUGoogleLocationService", "Failed and no resolution.", (Throwable)null);
        }

    }

    /**
     * Uses the same inclusive ranges that handleLocation applies, so (90, -180) is valid and
     * (90.5, 0) is not.
     */
    public static boolean isValidCoordinate(double latitude, double longitude) {
        return -90.0 <= latitude && latitude <= 90.0 && -180.0 <= longitude && longitude <= 180.0;
    }

    static {
        // Every measurement starts at NOT_SET, so hasLastLocation is false until a fix arrives or
        // restoreLastKnownLocation reads a record; availability 0 means nothing has been reported
        // yet.
        roundedLat = rawLat = roundedLng = rawLng = altitude = speed = bearing = accuracy = verticalAccuracy = NOT_SET;
        connecting = connected = false;
        lastChangeNanos = 0L;
        lastChangeMillis = 0L;
        availability = 0;
        locationDisabled = false;
        mockLocation = null;
        stateLock = new Object();
        lastUpdateTime = 0L;
    }
}
