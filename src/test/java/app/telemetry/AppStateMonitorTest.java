/*
 * Robolectric tests of how AppStateMonitor follows activity lifecycle events. setUp resets the
 * static SDK, database, recorder and monitor state, with the state UNKNOWN and no pending
 * background, and only then registers the lifecycle callbacks. Each test drives an activity
 * through pause, stop and start, then checks the background state code, the restored sessionId, or
 * that a stop flag keeps EventRecorder from running.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.tutelatechnologies.sdk.framework.EventRecorder;
import com.tutelatechnologies.sdk.framework.AppState;
import com.tutelatechnologies.sdk.framework.TutelaSDKService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStateMonitorTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkState.context = app;
        SdkState.database = null;
        DatabaseHelper.instance = null;
        SdkState.enabled = false;
        SdkState.recorder = null;
        // as the key flow leaves it: true only while the NAT_6 receiver is registered
        ProbeSettings.enabled = false;
        AppStateMonitor.backgroundState = AppState.UNKNOWN.getCode();
        AppStateMonitor.pendingBackground = false;
        EventRecorder.pending.clear();
        AppStateMonitor.registerLifecycle(app, SdkState.getRecorder());
    }

    @After
    public void tearDown() {
        // EventRecorder state is static, so a recorder started in one test is stopped before the
        // next.
        EventRecorder.stop();
    }

    private static void idle() {
        // Robolectric's paused loopers run queued work only when idled, so the SDK handler's
        // looper and the main looper are both drained before an assertion.
        shadowOf(SdkController.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activityStopAndStartMoveAppToBackgroundAndForeground() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        idle();

        // sessionId is cleared so the last assertion can only pass if the value stored under
        // DeploymentKey is read back on the return to the foreground.
        SdkState.sessionId = "";
        PrefsStore.putString(app, null, "DeploymentKey", "enc-hash-salt");
        activity.pause().stop();
        idle();
        assertEquals(AppState.BACKGROUND.getCode(), AppStateMonitor.backgroundState);

        activity.start();
        idle();
        assertEquals(AppState.FOREGROUND.getCode(), AppStateMonitor.backgroundState);
        assertFalse(AppStateMonitor.pendingBackground);
        assertEquals("enc-hash-salt", SdkState.sessionId);
    }

    @Test
    public void returnToForegroundDoesNotRestartAStoppedSdk() {
        Robolectric.buildService(TutelaSDKService.class).create();
        // A created service with tut_stop_service set is the stopped case; the return to the
        // foreground must still leave EventRecorder not running.
        PrefsHelper.setBoolean(app, "tut_stop_service", true);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        idle();

        activity.start();
        idle();
        assertEquals(AppState.FOREGROUND.getCode(), AppStateMonitor.backgroundState);
        assertFalse(EventRecorder.isRunning());
    }
}
