package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.tutelatechnologies.sdk.framework.EventRecorder;
import com.tutelatechnologies.sdk.framework.ScreenState;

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
        ProbeSettings.enabled = true;
        AppStateMonitor.backgroundState = ScreenState.UNKNOWN.getCode();
        AppStateMonitor.pendingBackground = false;
        EventRecorder.pending.clear();
        AppStateMonitor.registerLifecycle(app, SdkState.getRecorder());
    }

    @After
    public void tearDown() {
        EventRecorder.stop();
    }

    private static void idle() {
        shadowOf(SdkController.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int storedEvents(String type) {
        EventRecorder.flushAll();
        try (Cursor cursor = SdkState.getDatabase().rawQuery("SELECT COUNT(*) FROM events WHERE type = ?", new String[] {type})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void activityStopAndStartMoveAppToBackgroundAndForeground() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        idle();

        SdkState.sessionId = "";
        PrefsStore.putString(app, null, "DeploymentKey", "enc-hash-salt");
        activity.pause().stop();
        idle();
        assertEquals(ScreenState.BACKGROUND.getCode(), AppStateMonitor.backgroundState);
        assertEquals(0, storedEvents("OnEnteringForeground"));

        activity.start();
        idle();
        assertEquals(ScreenState.FOREGROUND.getCode(), AppStateMonitor.backgroundState);
        assertFalse(AppStateMonitor.pendingBackground);
        assertEquals("enc-hash-salt", SdkState.sessionId);
        assertEquals(1, storedEvents("OnEnteringForeground"));
    }

    @Test
    public void returnToForegroundDoesNotResumeAnInactiveSdk() {
        ProbeSettings.enabled = false;
        SdkState.sessionId = "";
        PrefsStore.putString(app, null, "DeploymentKey", "enc-hash-salt");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        idle();
        assertFalse(AppStateMonitor.pendingBackground);

        activity.start();
        idle();
        assertEquals("", SdkState.sessionId);
    }

    @Test
    public void shutdownBroadcastStopsSdk() {
        EventRecorder.collectionTask = new CollectionTask(false, false, false, false);

        app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        idle();

        assertNull(EventRecorder.collectionTask);
        assertFalse(SdkState.enabled);
        assertNull(SdkState.recorder);
    }
}
