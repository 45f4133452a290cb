/*
 * Tracks whether the host app is in the foreground or the background, and reacts to each switch
 * between them. Once registerLifecycle adds this class to the Application, each activity start and
 * stop posts work through SdkController. That work marks the activity as started (1) or stopped
 * (0) in activityStates and then calls checkAppState. checkAppState asks isInBackground, which
 * reads that map or, while the map is empty, the ActivityManager process list. On a change it
 * calls onAppStateChanged, which updates the shared backgroundState, stores a timestamp and drives
 * EventRecorder. All state lives in static fields, so every instance and caller shares it, and
 * unregisterLifecycle undoes the registration.
 */
package app.telemetry;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.EventRecorder;
import com.tutelatechnologies.sdk.framework.EventType;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.AppState;

public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts as UNKNOWN, which isNotForeground treats as not foreground; only onAppStateChanged
     * without force and refreshAppState change it.
     */
    public static int backgroundState = AppState.UNKNOWN.getCode();
    /**
     * Set by onActivityStopped when the stopping activity is being recreated for a configuration
     * change, so the following start skips checkAppState; onActivityStarted clears it.
     */
    public static boolean changingConfig = false;
    /**
     * Set when the app is seen in the background; checkAppState runs the foreground steps only
     * while it is true, so a start with no earlier background switch does nothing.
     */
    public static boolean pendingBackground = false;
    public static String logTag = "TNAT_SDK_BackgroundCheck";
    /**
     * Registered by registerLifecycle and removed by unregisterLifecycle; on either power-off
     * broadcast it logs and calls EventRecorder.shutdown.
     */
    public static BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        public String shutdownAction = "android.intent.action.ACTION_SHUTDOWN";
        public String quickbootAction = "android.intent.action.QUICKBOOT_POWEROFF";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(this.shutdownAction) || intent.getAction().equals(this.quickbootAction)) {
                ErrorReporter.logInfo(logTag, "Phone is shutting down");
                EventRecorder.shutdown(true, false, true, false);
            }
        }
    };
    /**
     * Keyed by activity.toString() and valued 1 after a start and 0 after a stop. Entries are
     * never removed, so a recreated activity leaves its old key at 0; a single value of 1 anywhere
     * counts as foreground.
     */
    public static HashMap<String, Integer> activityStates = new HashMap<>();

    /**
     * Replaces the shared static map, so creating another instance drops every activity state
     * recorded so far.
     */
    public AppStateMonitor() {
        activityStates = new HashMap<>();
    }

    /**
     * Any started activity means foreground, and a non-empty map with every activity stopped means
     * background. Only before any callback has filled the map does it fall back to detectAppState,
     * where UNKNOWN also counts as background.
     */
    public static boolean isInBackground(Context context) {
        if (!activityStates.isEmpty()) {
            for (Map.Entry<String, Integer> tr : activityStates.entrySet()) {
                if (tr.getValue() == 1) {
                    return false;
                }
            }
            return true;
        }
        int state = detectAppState(context);
        return state != AppState.FOREGROUND.getCode();
    }

    /**
     * Needs an Application context and throws ConfigException otherwise. SdkState.enabled stops a
     * second registration, and it is set before the receiver is registered, so a receiver failure
     * is only logged while the lifecycle callbacks stay active.
     */
    public static void registerLifecycle(Context context, AppStateMonitor cb) throws ConfigException {
        if (context instanceof Application) {
            if (!SdkState.enabled) {
                ((Application) context).registerActivityLifecycleCallbacks(cb);
                SdkState.enabled = true;
                try {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.ACTION_SHUTDOWN");
                    filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
                    // Passing SdkController.handler as the scheduler makes onReceive run on that
                    // handler's thread rather than the main thread.
                    context.registerReceiver(shutdownReceiver,
                            filter, null, SdkController.handler);
                } catch (Exception e) {
                    ErrorReporter.logThrowable(logTag, e.getMessage(), e);
                }
            }
        } else {
            throw new ConfigException("Context passed into SDK is missing or not an application context.");
        }
    }

    /**
     * A first argument of true means background: it sets pendingBackground and stores BACKGROUND,
     * while false stores FOREGROUND. With force set, only pendingBackground can change, because
     * refreshAppState has already written backgroundState. Otherwise the switch time is saved in
     * seconds under dev_config_3. Only while ProbeSettings.enabled is set does it refresh the
     * signal monitor, record OnEnteringForeground on a foreground switch and restart EventRecorder
     * if stopped. It then flushes pending events in either direction.
     */
    public static void onAppStateChanged(boolean started, boolean force) {
        if (started) {
            AppStateMonitor.pendingBackground = true;
        }
        if (!force) {
            backgroundState = started ? AppState.BACKGROUND.getCode() : AppState.FOREGROUND.getCode();
            PrefsStore.putLong(SdkState.context, "dev_config_3",
                    System.currentTimeMillis() / 1000);
            if (ProbeSettings.enabled) {
                SignalMonitor.getInstance().refresh();
                if (backgroundState == AppState.FOREGROUND.getCode()) {
                    EventRecorder.record(System.currentTimeMillis(), true,
                            EventType.OnEnteringForeground, SdkState.state, null);
                    if (!EventRecorder.isRunning()) {
                        EventRecorder.start();
                    }
                }
                EventRecorder.flushAll();
            }
        }
    }

    /**
     * Returns false for any state other than BACKGROUND. For BACKGROUND it returns false only when
     * ProbeSettings.mode is 1, skipBackgroundCheck is off and background location is granted. For
     * example, mode 1 with the check on and location granted gives false, while mode 0 gives true.
     */
    public static boolean isBackgroundEligible(int state) {
        if (state == AppState.BACKGROUND.getCode()) {
            final boolean doFullCheck = ProbeSettings.mode == 1 && !SdkState.getHelper().skipBackgroundCheck;
            final boolean eligible = doFullCheck && a1_2.isBackgroundLocationGranted(SdkState.context);
            return !eligible;
        }
        return false;
    }

    /**
     * Mirrors registerLifecycle: it needs an Application context, acts only while SdkState.enabled
     * is set and clears the recorder. If the receiver was never registered, the failure is logged
     * instead of thrown.
     */
    public static void unregisterLifecycle(Context context, AppStateMonitor cb) throws ConfigException {
        if (context instanceof Application) {
            if (SdkState.enabled) {
                ((Application) context).unregisterActivityLifecycleCallbacks(cb);
                SdkState.enabled = false;
                SdkState.recorder = null;
                try {
                    context.unregisterReceiver(shutdownReceiver);
                } catch (Exception e) {
                    ErrorReporter.logThrowable(logTag, "Unregister shutdown: " + e.getMessage(), e);
                }
            }
        } else {
            throw new ConfigException("Context passed into SDK is missing or not an application context.");
        }
    }

    /**
     * Reads only the cached backgroundState without asking the system, so before any switch it
     * returns true.
     */
    public static boolean isNotForeground() {
        return AppStateMonitor.backgroundState != AppState.FOREGROUND.getCode();
    }

    /**
     * Called after each activity start or stop that is not part of a configuration change. A
     * background result runs the background switch on every call, even when already in the
     * background. The foreground steps run once per background spell, because pendingBackground is
     * cleared before they start.
     */
    public static void checkAppState() {
        try {
            if (isInBackground(SdkState.context)) {
                ErrorReporter.logException(LogLevel.INFO.level, logTag, "Application has entered background", null);
                AppStateMonitor.pendingBackground = ProbeSettings.enabled;
                onAppStateChanged(true, false);
            } else if (pendingBackground) {
                pendingBackground = false;
                // Back in the foreground: the state switches (OnEnteringForeground is recorded only
                // while ProbeSettings.enabled).
                onAppStateChanged(false, false);
                // An empty session id is filled from the stored deployment key before
                // EventRecorder.resume receives it.
                if (SdkState.sessionId.equals("")) {
                    SdkState.sessionId = PrefsStore.getDeploymentKey(SdkState.context);
                }
                EventRecorder.resume(SdkState.context, SdkState.sessionId);
            }
        } catch (Exception e) {
            // A failure is only printed, so it ends the remaining steps of this check without
            // reaching the lifecycle callback.
            e.printStackTrace();
        }
    }

    /**
     * Returns UNKNOWN when the ActivityManager or its process list is missing or empty. On API 22
     * and lower it looks for the process whose name matches the package, ignoring case, and stays
     * UNKNOWN if none matches; on newer versions it takes the first listed process.
     * IMPORTANCE_FOREGROUND gives FOREGROUND on every version, and from API 23
     * IMPORTANCE_FOREGROUND_SERVICE does too. So a process with a foreground service gives
     * FOREGROUND on API 26 but BACKGROUND on API 22.
     */
    public static int detectAppState(Context context) {
        int state = AppState.UNKNOWN.getCode();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses;
        if (am != null) {
            appProcesses = am.getRunningAppProcesses();
        } else {
            appProcesses = null;
        }
        if (appProcesses != null && appProcesses.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo process : appProcesses) {
                if (Build.VERSION.SDK_INT <= 22) {
                    if (process.processName.equalsIgnoreCase(context.getPackageName())) {
                        if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && (Build.VERSION.SDK_INT < 23
                                || process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE))
                            state = AppState.BACKGROUND.getCode();
                        else
                            state = AppState.FOREGROUND.getCode();
                        break;
                    }
                } else {
                    if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && (Build.VERSION.SDK_INT < 23
                            || process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE))
                        state = AppState.BACKGROUND.getCode();
                    else
                        state = AppState.FOREGROUND.getCode();
                    break;
                }
            }
        }
        return state;
    }

    /**
     * Re-reads the state from the system and stores it directly, then calls onAppStateChanged with
     * force, so only pendingBackground may change and no events are recorded.
     */
    public static void refreshAppState(Context context) {
        backgroundState = detectAppState(context);
        boolean background = backgroundState != AppState.FOREGROUND.getCode();
        AppStateMonitor.onAppStateChanged(background, true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        // The map update and the state check run in a Runnable handed to SdkController.post, not
        // inside the lifecycle callback itself.
        SdkController.post(new Runnable() {
            @Override
            public void run() {
                try {
                    activityStates.put(activity.toString(), 1);
                    // A start right after a configuration-change stop is the same activity being
                    // recreated, so the check is skipped; the flag is then cleared for the next
                    // start.
                    if (!changingConfig) {
                        checkAppState();
                    }
                    changingConfig = false;
                } catch (Exception e) {
                    ErrorReporter.logThrowable("onActivityStarted", "Error in onActivityStarted: " + e.getMessage(), e);

                }
            }
        });
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        SdkController.post(new Runnable() {
            @Override
            public void run() {
                try {
                    activityStates.put(activity.toString(), 0);
                    // isChangingConfigurations is true when the activity stops only to be
                    // recreated, as on rotation; the flag then suppresses this check and the one
                    // on the matching start.
                    if (activity.isChangingConfigurations()) {
                        changingConfig = true;
                    }

                    if (!changingConfig) {
                        checkAppState();
                    }
                } catch (Exception e) {
                    ErrorReporter.logThrowable("onActivityStopped", "Error in onActivityStopped: " + e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
