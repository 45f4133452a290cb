/*
 * Tests how location fixes reach the SDK. A test connects through LocationReceiver, hands fixes to
 * GoogleLocationService's fused-provider callback, then checks the rounded coordinates, the saved
 * last location, the broadcasts and the recorded events. setUp resets the static location fields
 * to NOT_SET and clears the cached helper, service, database and pending events. It also grants
 * both location permissions and collects "tusdk_10" broadcasts. Tests that need other conditions
 * deny the permissions or change the background state before they connect.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;


import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.tutelatechnologies.sdk.framework.EventRecorder;
import com.tutelatechnologies.sdk.framework.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * The value the static coordinate and accuracy fields are reset to; it stays there as long as
     * no fix has been accepted.
     */
    private static final double NOT_SET = -32768;
    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkState.context = app;
        SdkState.helper = null;
        // Removes updates left from an earlier test, so connect starts from an unregistered
        // receiver.
        LocationReceiver.removeLocationUpdates();
        SdkState.eventLog = null;
        SdkState.database = null;
        DatabaseHelper.instance = null;
        EventRecorder.pending.clear();
        AppStateMonitor.backgroundState = AppState.UNKNOWN.getCode();
        GoogleLocationService.roundedLat = GoogleLocationService.roundedLng = NOT_SET;
        GoogleLocationService.accuracy = NOT_SET;
        GoogleLocationService.mockLocation = null;
        GoogleLocationService.lastUpdateTime = 0L;
        GoogleLocationService.locationDisabled = false;
        GoogleLocationService.availability = 0;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("tusdk_10"));
    }

    private static Location fix(double lat, double lng, boolean mock) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10f);
        location.setMock(mock);
        return location;
    }

    /** Hands the fix to the SDK's own Play-services callback, as the fused provider would. */
    private static void deliver(GoogleLocationService service, Location location) {
        service.locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    /**
     * Connects, then returns the service that the connect left in SdkState.eventLog. The
     * background test calls this twice.
     */
    private GoogleLocationService connect() {
        LocationReceiver.connectLocationServices(false);
        LocationReceiver.expiryMillis = 0L;
        return SdkState.eventLog;
    }

    private int storedEvents(String type) {
        // Flushes pending events to the database first, so the count includes events recorded
        // during the test.
        EventRecorder.flushAll();
        try (Cursor cursor = SdkState.getDatabase().rawQuery("SELECT COUNT(*) FROM events WHERE type = ?", new String[] {type})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void fixFromCallbackIsKeptBroadcastAndRecorded() {
        GoogleLocationService service = connect();
        assertNotNull(service.fusedClient);
        // Updates are requested every 60000 ms at balanced-power priority.
        assertEquals(60000L, service.interval);
        assertEquals(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, service.locationRequest.getPriority());

        deliver(service, fix(51.5, -0.12, false));
        // The clock moves forward one interval between the two fixes. Only the second fix's
        // coordinates remain, and the test expects one broadcast and one LocationChange event.
        ShadowSystemClock.advanceBy(Duration.ofMillis(service.interval));
        deliver(service, fix(51.6, -0.13, false));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(51.6, GoogleLocationService.roundedLat, 0);
        assertEquals(-0.13, GoogleLocationService.roundedLng, 0);
        assertEquals(1, broadcasts.size());
        assertEquals(1, storedEvents("LocationChange"));
        // The loc_8 preference holds the latest accepted fix.
        assertTrue(PrefsHelper.getStringOrDefault(app, "loc_8", "").contains("51.6"));
    }

    @Test
    public void mockFixIsDropped() {
        GoogleLocationService service = connect();
        deliver(service, fix(51.5, -0.12, true));
        // A mock fix leaves the coordinates at NOT_SET and writes no loc_8 value.
        assertEquals(NOT_SET, GoogleLocationService.roundedLat, 0);
        assertNull(PrefsHelper.getStringOrDefault(app, "loc_8", null));
    }

    @Test
    public void fixesNearARecentMockAreSkippedFiveTimes() {
        GoogleLocationService service = connect();
        deliver(service, fix(51.5, -0.12, true));
        // After a mock fix, the next five real fixes 0.001 degrees away are skipped and the sixth
        // is accepted. A real fix far from a new mock is accepted at once.
        for (int i = 0; i < 5; i++) {
            deliver(service, fix(51.501, -0.12, false));
            assertEquals(NOT_SET, GoogleLocationService.roundedLat, 0);
        }
        deliver(service, fix(51.501, -0.12, false));
        assertEquals(51.501, GoogleLocationService.roundedLat, 0);

        deliver(service, fix(51.5, -0.12, true));
        deliver(service, fix(48.85, 2.35, false));
        assertEquals(48.85, GoogleLocationService.roundedLat, 0);
    }

    @Test
    public void roundingKeepsRoundedFixAndWidensAccuracy() {
        // With three digits, 51.50735 is kept as 51.507 and -0.12765 as -0.128. The raw latitude
        // stays unrounded, and accuracy grows past the 10 set on the fix.
        SdkState.getHelper().roundDigits = 3;
        GoogleLocationService service = connect();
        deliver(service, fix(51.50735, -0.12765, false));
        assertEquals(51.507, GoogleLocationService.roundedLat, 0);
        assertEquals(-0.128, GoogleLocationService.roundedLng, 0);
        assertEquals(51.50735, GoogleLocationService.rawLat, 0);
        assertTrue(GoogleLocationService.accuracy > 10);

        // Clearing the rounded latitude and restoring it brings back 51.507, so the saved fix
        // holds the rounded value.
        GoogleLocationService.roundedLat = NOT_SET;
        GoogleLocationService.restoreLastKnownLocation();
        assertEquals(51.507, GoogleLocationService.roundedLat, 0);
    }

    @Test
    public void storedFixIsRestoredWithoutPermission() {
        // The saved fix is published before the permissions are denied. Connect then builds no
        // fused client but restores the coordinates, the change time 2000 and availability 3 from
        // the saved fix.
        LastLocationStore.publishLocation(40.0, -74.0, 10, 1, 90, 5, 3, 1000L, 2000L);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        GoogleLocationService service = connect();

        assertNull(service.fusedClient);
        assertEquals(40.0, GoogleLocationService.roundedLat, 0);
        assertEquals(-74.0, GoogleLocationService.roundedLng, 0);
        assertEquals(2000L, GoogleLocationService.lastChangeMillis);
        assertEquals(3, GoogleLocationService.availability);
    }

    @Test
    public void backgroundRestrictionRestoresStoredFixAndRemovesUpdates() {
        LastLocationStore.publishLocation(40.0, -74.0, 10, 1, 90, 5, 3, 1000L, 2000L);
        connect();
        assertTrue(LocationReceiver.registered);
        // With the app marked as background and ProbeSettings.mode at 0, the second connect
        // unregisters the receiver and falls back to the saved fix.
        AppStateMonitor.backgroundState = AppState.BACKGROUND.getCode();
        ProbeSettings.mode = 0;

        connect();

        assertFalse(LocationReceiver.registered);
        assertEquals(40.0, GoogleLocationService.roundedLat, 0);
    }
}
