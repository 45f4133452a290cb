/*
 * Starts a background measurement service through a chain of broadcasts and delayed tasks.
 * initialize checks the context, the manifest, permissions and location services, then posts an
 * InitRunnable, which calls tryInitialize to decide from stored multi-SDK preferences whether id
 * 16 may run. On success, processApiKey either reuses the stored deployment key or requests one
 * and waits on keyResultReceiver, which retries with the delays in retryDelays. requestKey then
 * registers scheduleReceiver, whose answer starts the service or a periodic job, or stops
 * scheduling, and reports the outcome with broadcastKeyStatus. Shared state lives in PrefsStore
 * entries and in flags that keep each receiver from being registered twice.
 */
package app.telemetry;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.LocationServices;
import com.tutelatechnologies.sdk.framework.TutelaSDKService;
import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.b_2;
import com.tutelatechnologies.sdk.framework.l1_2;
import com.tutelatechnologies.sdk.framework.SdkJobScheduler;
import textutil.TripleConcat;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds per-instance receivers and flags, so the same instance must be passed to the static
 * helpers that take an SdkInitializer; serviceClass and scheduleReceiver are static and shared by
 * every instance.
 */
public class SdkInitializer implements QueueMarker {
    /**
     * Service class that scheduleReceiver starts or schedules and that isServiceRunning matches by
     * name; initialize sets it again before use.
     */
    public static Class serviceClass = TutelaSDKService.class;
    public static final String ownClassName = SdkInitializer.class.getName();
    /**
     * Listens for the local "NAT_6" broadcast after registerScheduleReceiver; it unregisters
     * itself first, so one registration handles one answer.
     */
    public static final BroadcastReceiver scheduleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering before any other work clears ProbeSettings.enabled even if the rest
            // throws, so a later requestKey can register again.
            unregisterScheduleReceiver(context);
            try {
                b_2 sdkDefaults = l1_2.a;
                // A missing "NAT_7" extra counts as false and takes the stop branch.
                boolean isActive = intent.getBooleanExtra("NAT_7", false);
                if (isActive) {
                    // Below API 26 the service is started directly; from API 26 on a periodic job
                    // is scheduled instead, matching the platform's background limits.
                    if (Build.VERSION.SDK_INT < 26) {
                        try {
                            context.startService(new Intent(context.getApplicationContext(), serviceClass));
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    } else {
                        Class cls = serviceClass;
                        boolean schedulerEnabled = SdkJobScheduler.maySchedule;
                        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JobScheduler.class);
                        if (jobScheduler != null) {
                            // Cancelling the same id used in the builder below removes any earlier
                            // job before the new periodic one is scheduled.
                            jobScheduler.cancel(11195028);
                            ComponentName componentName = new ComponentName(context, cls);
                            JobInfo.Builder periodic = new JobInfo.Builder(11195028, componentName);
                            // 900000 ms is 15 minutes, the shortest period JobScheduler accepts
                            // for periodic jobs.
                            periodic.setPeriodic(900000L);
                            jobScheduler.schedule(periodic.build());
                        }
                    }
                } else {
                    // -1 is the value the code treats as no SDK initializing; the negative answer
                    // releases that slot and stops scheduled work.
                    PrefsStore.saveInitializingSdk(context, -1);
                    SdkJobScheduler.stop(context);
                }
                // Sent on both branches, so listeners of SdkDeploymentKeyBroadcast learn the
                // result either way.
                broadcastKeyStatus(context, isActive);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Whether keyResultReceiver is registered with LocalBroadcaster; processApiKey sets it and
     * every unregister in the receiver clears it, so the receiver is never registered twice.
     */
    public boolean isReceiverRegistered = false;
    /**
     * Retry delays in ms, indexed by the count stored under GetDKFromKeyRetryAttempts; e.g. count
     * 0 waits 2000 ms and count 1 waits 4000 ms, and once the count reaches the length 2
     * keyResultReceiver stops retrying.
     */
    public final int[] retryDelays = {2000, 4000};
    public TestRequest crowdSettings = new TestRequest("thecrowd", null);

    /**
     * Declared volatile so writes are visible across threads; while true, processApiKey starts no
     * second key request and initialize skips its checks and posting. requestKey and the final
     * failure path reset it.
     */
    public volatile boolean isFetchingKey = false;

    /**
     * Handles the "tusdk_14" reply to a deployment-key request, which carries an SdkSettings under
     * "tusdk_15". Success leads to requestKey, and failure either schedules a retry or ends the
     * attempt.
     */
    public final BroadcastReceiver keyResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Serializable obj = intent.getExtras().getSerializable("tusdk_15");
            try {
                // Any payload that is not an SdkSettings, null included, ends the attempt: the
                // receiver unregisters, the initializing slot is released and scheduleReceiver is
                // unregistered if registered.
                if (!(obj instanceof SdkSettings)) {
                    try {
                        if (isReceiverRegistered) {
                            LocalBroadcaster.getInstance(context).unregisterReceiver(keyResultReceiver);
                            isReceiverRegistered = false;
                        }
                    } catch (Exception e) {
                    }
                    PrefsStore.saveInitializingSdk(context, -1);
                    if (ProbeSettings.enabled) {
                        unregisterScheduleReceiver(context);
                        return;
                    }
                    return;
                }
                SdkSettings sdkSettings = (SdkSettings) obj;
                // Success resets the retry count and error code and stores label as lastApiKey,
                // which processApiKey compares on later runs to skip a new request.
                if (sdkSettings.getFlag()) {
                    PrefsStore.putString(sdkSettings.appContext, null, "GetDKFromKeyRetryAttempts", "0");
                    TuRegistration.errorCode = "";
                    PrefsStore.putString(context, null, "lastApiKey", sdkSettings.label);
                    requestKey(context, sdkSettings.key);
                } else if (getRetryAttempts(sdkSettings.appContext) < retryDelays.length) {
                    retryWithDelay(sdkSettings);
                    // Returning here skips the unregister at the end, so the receiver stays
                    // registered for the reply to the retried request.
                    return;
                } else {
                    // Retries used up: reset the count so the next attempt starts at zero, release
                    // isFetchingKey, report the failed status and free the initializing slot.
                    PrefsStore.putString(sdkSettings.appContext, null, "GetDKFromKeyRetryAttempts", "0");
                    TuRegistration.errorCode = "";
                    isFetchingKey = false;
                    broadcastKeyStatus(context, sdkSettings.getFlag());
                    PrefsStore.saveInitializingSdk(context, -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after success or after a caught exception; unregistering here means each
            // non-retry reply is handled once.
            try {
                if (isReceiverRegistered) {
                    LocalBroadcaster.getInstance(context).unregisterReceiver(keyResultReceiver);
                    isReceiverRegistered = false;
                }
            } catch (Exception e) {
            }
        }

        // Copies the settings into a new SdkSettings and posts a KeyRetryTask after
        // retryDelays[attempts]; the caller has already checked that the count is below the array
        // length, so the index is in range.
        public final void retryWithDelay(SdkSettings sdkSettings) {
            try {
                SdkSettings retrySettings = new SdkSettings(
                        sdkSettings.appContext,
                        sdkSettings.key,
                        sdkSettings.label,
                        sdkSettings.debug,
                        sdkSettings.path,
                        sdkSettings.verbose
                );
                int attempts = getRetryAttempts(retrySettings.appContext);
                SdkController.postDelayed(new KeyRetryTask(SdkInitializer.this, retrySettings), retryDelays[attempts]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Whether startRequestReceiver is registered with the context itself rather than
     * LocalBroadcaster; tryInitialize sets it, and a matching request clears it.
     */
    public boolean isGlobalReceiverRegistered = false;
    /**
     * Receives "tusdk_45" after tryInitialize found another service running, and acts only on
     * intents whose "tusdk_49" extra equals this app's package name, the extra that
     * sendInitBroadcast fills.
     */
    public final BroadcastReceiver startRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                // A missing "tusdk_49" extra yields null, and the call on it throws, which the
                // outer catch prints.
                if (intent.getStringExtra("tusdk_49").equals(context.getPackageName())) {
                    if (isGlobalReceiverRegistered) {
                        BroadcastReceiver broadcastReceiver = startRequestReceiver;
                        if (broadcastReceiver != null) {
                            context.unregisterReceiver(broadcastReceiver);
                        }
                        isGlobalReceiverRegistered = false;
                    }
                    b_2 sdkDefaults = l1_2.a;
                    final String apiKey = intent.getStringExtra("NAT_10");
                    final String label = intent.getStringExtra("NAT_11");
                    final boolean useCrowdMode = intent.getBooleanExtra("NAT_12", false);
                    // When the recorded last running SDK is not 16, all three preference files are
                    // cleared before the key is handled.
                    if (16 != PrefsStore.getLastRunningSdk(context)) {
                        clearPreferences(context);
                    }
                    // Work runs 1000 ms later on SdkController; "NAT_12" chooses between the
                    // API-key path (processApiKey) and passing the value straight to requestKey as
                    // a deployment key (startKeyFetch).
                    SdkController.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!useCrowdMode) {
                                    SdkInitializer.processApiKey(SdkInitializer.this, apiKey, label, context);
                                } else {
                                    startKeyFetch(SdkInitializer.this, context, apiKey);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, 1000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Below API 26 it scans running services for a class name containing the service's simple name
     * or the framework package, optionally only in this package; from API 26 on it asks
     * SdkJobScheduler.isScheduled. Below 26, a missing ActivityManager, an exception, a null list
     * or an empty list all answer true, so callers skip starting a second copy.
     */
    public static boolean isServiceRunning(Context context, boolean samePackageOnly) {
        int i = Build.VERSION.SDK_INT;
        if (i < 26) {
            Class cls = serviceClass;
            ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
            if (activityManager == null) {
                return true;
            }
            List<RunningServiceInfo> list;
            try {
                // Integer.MAX_VALUE requests every running service with no cap.
                list = activityManager.getRunningServices(Integer.MAX_VALUE);
            } catch (Exception e) {
                return true;
            }
            if (list == null) {
                return true;
            }
            if (i > 25) {
                if (list.isEmpty()) {
                    return false;
                }
            } else if (list.isEmpty()) {
                return true;
            }
            for (RunningServiceInfo runningServiceInfo : list) {
                // Matching uses substrings; with samePackageOnly the service's package must also
                // contain this app's package name.
                if ((runningServiceInfo.service.getClassName().contains(cls.getSimpleName()) || runningServiceInfo.service.getClassName().contains(l1_2.FRAMEWORK_PACKAGE)) && (!samePackageOnly || runningServiceInfo.service.getPackageName().contains(context.getPackageName()))) {
                    return true;
                }
            }
            return false;
        }
        return SdkJobScheduler.isScheduled(context, samePackageOnly);
    }

    /**
     * commit() writes synchronously, so all three files are empty on disk before the caller
     * continues.
     */
    public static void clearPreferences(Context context) {
        context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences(PrefsStore.getConfigPrefsName(context), Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("TUCPPSharedPreferences", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * ProbeSettings.enabled also serves as the registered flag for scheduleReceiver, so repeated
     * calls register it once; unregisterScheduleReceiver clears it.
     */
    public static void registerScheduleReceiver(Context context) {
        if (!ProbeSettings.enabled) {
            // register the receiver
            b_2 sdkDefaults = l1_2.a;
            IntentFilter intentFilter = new IntentFilter("NAT_6");
            LocalBroadcaster.getInstance(context).registerReceiver(scheduleReceiver, intentFilter);

            ProbeSettings.enabled = true;
        }
    }

    /**
     * Does nothing when the flag is false; if unregistering throws, the exception is printed and
     * the flag stays true.
     */
    public static void unregisterScheduleReceiver(Context context) {
        try {
            if (ProbeSettings.enabled) {
                LocalBroadcaster.getInstance(context).unregisterReceiver(scheduleReceiver);
                ProbeSettings.enabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The count is stored as a string; when absent, "0" is written so later reads find it. A
     * non-numeric value makes parseInt throw NumberFormatException to the caller.
     */
    public final int getRetryAttempts(Context context) {
        String defaultString = PrefsStore.getDefaultString(context, "GetDKFromKeyRetryAttempts");
        if (defaultString == null) {
            PrefsStore.putString(context, null, "GetDKFromKeyRetryAttempts", String.valueOf(0));
            return 0;
        }
        return Integer.parseInt(defaultString);
    }

    /**
     * Last step before the framework call: clears isFetchingKey, reports failure on unsupported
     * platforms, stores a non-empty key as lastKnownDKKey, registers scheduleReceiver and passes
     * the stored key on. A null or empty argument reuses the key stored earlier.
     */
    public final void requestKey(Context context, String deploymentKey) {
        isFetchingKey = false;
        if (!a1_2.isSupportedPlatform()) {
            broadcastKeyStatus(context, false);
            return;
        }
        if (!(deploymentKey == null || deploymentKey.equals(""))) {
            PrefsStore.putString(context, null, "lastKnownDKKey", deploymentKey);
        }
        // Registered before the framework call, so a reply sent during that call already has a
        // listener.
        registerScheduleReceiver(context);
        com.tutelatechnologies.sdk.framework.f_2.i(PrefsStore.getLastKnownKey(context), context, true);
    }

    /**
     * Adds the id once, as a string, to InitializationSDKIdList in the multi-SDK preferences, then
     * re-sorts the priority list; a duplicate id leaves both lists untouched.
     */
    public final void addSdkId(Context context, int sdkId) {
        ArrayList<String> sdkIds = PrefsStore.getInitSdkIds(context);
        if (!sdkIds.contains(String.valueOf(sdkId))) {
            sdkIds.add(String.valueOf(sdkId));
            String joinIds = PrefsStore.joinIds(sdkIds);
            PrefsStore.putString(context, PrefsStore.getMultiSdkPrefsName(context), "InitializationSDKIdList", joinIds);
            PrefsStore.sortPriorityIds(context);
        }
    }

    /**
     * If a service from this package already runs, it only frees the initializing slot. Otherwise
     * a matching lastApiKey with a stored deployment key goes straight to requestKey; if not, and
     * no fetch is in flight, keyResultReceiver is registered for "tusdk_14" and TuRegistration is
     * asked for a deployment key.
     */
    public static void processApiKey(SdkInitializer sdkInitializer, String sdkKey, String label, Context context) {
        PrefsHelper.setBoolean(context, "tut_stop_service", false);
        if (isServiceRunning(context, true)) {
            PrefsStore.saveInitializingSdk(context, -1);
            return;
        }
        String previousApiKey = PrefsStore.getDefaultString(context, "lastApiKey");
        String lastDeploymentKey = PrefsStore.getLastKnownKey(context);
        // Example: with lastApiKey "abc" and a stored deployment key, passing "abc" again skips
        // the request and reuses that key.
        if (previousApiKey != null && previousApiKey.equals(sdkKey) && lastDeploymentKey != null && !lastDeploymentKey.equals("")) {
            sdkInitializer.requestKey(context, lastDeploymentKey);
        } else if (!sdkInitializer.isFetchingKey) {
            // Set before the platform check so an overlapping call sees the fetch as started; the
            // unsupported-platform exit resets it.
            sdkInitializer.isFetchingKey = true;
            if (!a1_2.isSupportedPlatform()) {
                sdkInitializer.isFetchingKey = false;
                broadcastKeyStatus(context, false);
                return;
            }
            if (!sdkInitializer.isReceiverRegistered) {
                IntentFilter intentFilter = new IntentFilter("tusdk_14");
                LocalBroadcaster.getInstance(context).registerReceiver(sdkInitializer.keyResultReceiver, intentFilter);
                sdkInitializer.isReceiverRegistered = true;
            }
            if (label != null) {
                TuRegistration.requestDeploymentKey(context, sdkKey, label);
            } else {
                TuRegistration.requestDeploymentKey(context, sdkKey, null);
            }
        }
    }

    /**
     * Sends a global "tusdk_44" broadcast tagged with this app's package under "tusdk_49", the tag
     * that startRequestReceiver compares against its own package.
     */
    public static void sendInitBroadcast(SdkInitializer sdkInitializer, Context context, String apiKey, String label, boolean flag) {
        Intent intent = new Intent("tusdk_44");
        intent.putExtra("tusdk_46", apiKey);
        intent.putExtra("tusdk_47", label);
        intent.putExtra("tusdk_48", flag);
        intent.putExtra("tusdk_49", context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Uses the same running-service guard as processApiKey but hands the value straight to
     * requestKey as a deployment key.
     */
    public static void startKeyFetch(SdkInitializer sdkInitializer, Context context, String deploymentKey) {
        if (isServiceRunning(context, true)) {
            PrefsStore.saveInitializingSdk(context, -1);
        } else {
            sdkInitializer.requestKey(context, deploymentKey);
        }
    }

    /**
     * Sends through the LocalBroadcaster bound to the main looper; if none is returned, the status
     * is not sent.
     */
    public static void broadcastKeyStatus(Context context, boolean isActive) {
        Intent intent = new Intent("SdkDeploymentKeyBroadcast");
        intent.putExtra("SdkDeploymentKeyStatusExtra", isActive);
        LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstanceForLooper(context, context.getMainLooper());
        if (localBroadcaster != null) {
            localBroadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Returns true only when no service is running and id 16 holds the initializing slot. In
     * order: a coexisting class with no getSdkId method stops everything; stale records of an
     * unloadable SDK class are cleared; a recent failure blocks for 48 hours; a higher-priority
     * SDK is favoured for 72 hours; then the slot is claimed, or, if another service runs, a start
     * request is awaited and a DeferredSessionTask posted.
     */
    public static boolean tryInitialize(SdkInitializer sdkInitializer, Context context, String apiKey, String label, boolean flag) {
        boolean initialized = false;
        boolean hasSdkIdMethod = false;
        boolean classFound = false;
        boolean blockedByOtherSdk = true;
        try {
            // Reflection only checks presence: a missing class leaves classFound false and causes
            // no block.
            Class<?> cls = Class.forName("com.tutelatechnologies.nat.sdk.TNAT_SDK");
            classFound = true;
            for (Method method : cls.getMethods()) {
                if (method.getName().contains("getSdkId")) {
                    hasSdkIdMethod = true;
                    break;
                }
            }
        } catch (Exception e) {
            hasSdkIdMethod = false;
        }
        // Example: the class is found with no method whose name contains getSdkId, so
        // blockedByOtherSdk stays true and false is returned without touching preferences.
        if (!classFound || hasSdkIdMethod) {
            blockedByOtherSdk = false;
        }
        if (!blockedByOtherSdk) {
            String lastSdkName = PrefsStore.getString2(context, PrefsStore.getMultiSdkPrefsName(context), "LastRunningSDKNamePref");
            // When the recorded SDK class no longer loads, the id list and that name are cleared.
            if (lastSdkName != null && !lastSdkName.equals("")) {
                try {
                    Class.forName(lastSdkName);
                } catch (Exception e) {
                    String joinedInit = PrefsStore.joinIds(new ArrayList<>());
                    PrefsStore.putString(context, PrefsStore.getMultiSdkPrefsName(context), "InitializationSDKIdList", joinedInit);
                    PrefsStore.putString(context, PrefsStore.getMultiSdkPrefsName(context), "LastRunningSDKNamePref", "");
                }
            }
            // Claims the initializing slot only when it is free (-1).
            if (PrefsStore.getInitializingSdk(context) == -1) {
                PrefsStore.saveInitializingSdk(context, 16);
            }
            String lastFailTime = PrefsStore.getString2(context, PrefsStore.getMultiSdkPrefsName(context), "com.tutelatechnologies.Last_SDK_Fail_Time");
            if (lastFailTime != null && !lastFailTime.equals("")) {
                // 172800000 ms is 48 hours; a failure stored at time T blocks until T + 172800000,
                // after which the stored time is cleared and the method continues.
                long nextInitTime = Long.parseLong(lastFailTime) + 172800000L;
                if (System.currentTimeMillis() < nextInitTime) {
                    System.out.println("API key failure, next available init: " + nextInitTime);
                    if (PrefsStore.getInitializingSdk(context) == 16) {
                        PrefsStore.saveInitializingSdk(context, -1);
                    }
                    return false;
                }
                PrefsStore.saveLastFailTime(context, "");
            }
            sdkInitializer.addSdkId(context, 16);
            int initializingSdk = PrefsStore.getInitializingSdk(context);
            ArrayList<String> splitIds = PrefsStore.splitIds(PrefsStore.getString2(context, PrefsStore.getMultiSdkPrefsName(context), "SortedPriorityIdList"));
            // Another SDK comes first when the sorted list is empty but a different id holds the
            // slot, or when the first entry is not "16".
            if ((splitIds.isEmpty() && initializingSdk != -1 && 16 != initializingSdk) || (!splitIds.isEmpty() && !splitIds.get(0).equals(String.valueOf(16)))) {
                String behaviorTime = PrefsStore.getString2(context, PrefsStore.getMultiSdkPrefsName(context), "LAST_RUNNING_SDK_BEHAVIOR_TIME");
                long lastBehaviorTime = behaviorTime == null ? -1 : Long.parseLong(behaviorTime);
                // 259200000 ms is 72 hours. With no recorded time, or one less than 72 hours old,
                // it yields: releases the slot if it held it and returns false. After 72 hours the
                // id list is emptied and 16 is added again.
                if (lastBehaviorTime == -1 || System.currentTimeMillis() < 259200000L + lastBehaviorTime) {
                    if (PrefsStore.getInitializingSdk(context) == 16) {
                        PrefsStore.saveInitializingSdk(context, -1);
                    }
                    return false;
                }
                String clearedIds = PrefsStore.joinIds(new ArrayList<>());
                PrefsStore.putString(context, PrefsStore.getMultiSdkPrefsName(context), "InitializationSDKIdList", clearedIds);
                sdkInitializer.addSdkId(context, 16);
            }
            int initializingSdk2 = PrefsStore.getInitializingSdk(context);
            if (16 == initializingSdk2 || initializingSdk2 == -1) {
                long currentTimeMillis = System.currentTimeMillis();
                // Stores now as the time the 72-hour check reads on later runs, and takes the
                // slot.
                PrefsStore.putString(context, PrefsStore.getMultiSdkPrefsName(context), "LAST_RUNNING_SDK_BEHAVIOR_TIME", String.valueOf(currentTimeMillis));
                PrefsStore.saveInitializingSdk(context, 16);
                // With no service running in any package, preferences left by a different
                // last-running SDK are cleared and success is reported.
                if (!isServiceRunning(context, false)) {
                    int lastRunningSdk = PrefsStore.getLastRunningSdk(context);
                    if (16 != lastRunningSdk && lastRunningSdk != -1) {
                        clearPreferences(context);
                    }
                    initialized = true;
                } else if (PrefsStore.getLastRunningSdk(context) == 16) {
                    PrefsStore.saveInitializingSdk(context, -1);
                } else if (PrefsStore.splitIds(PrefsStore.getString2(context, PrefsStore.getMultiSdkPrefsName(context), "SortedPriorityIdList")).isEmpty()) {
                    PrefsStore.saveInitializingSdk(context, -1);
                } else {
                    try {
                        IntentFilter intentFilter = new IntentFilter("tusdk_45");
                        if (Build.VERSION.SDK_INT > 32) {
                            // the start request comes from another SDK in this app, so other apps can't send it
                            context.registerReceiver(sdkInitializer.startRequestReceiver, intentFilter, null, SdkController.handler, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            context.registerReceiver(sdkInitializer.startRequestReceiver, intentFilter, null, SdkController.handler);
                        }
                        sdkInitializer.isGlobalReceiverRegistered = true;
                    } catch (Exception e) {
                        System.out.println("Unexpected exception during BroadcastReceiver registration.");
                    }
                    // API 26 and later wait 3200 ms before the deferred task, older releases 50
                    // ms.
                    if (Build.VERSION.SDK_INT > 25) {
                        SdkController.postDelayed(new DeferredSessionTask(sdkInitializer, context, apiKey, label, flag), 3200L);
                    } else {
                        SdkController.postDelayed(new DeferredSessionTask(sdkInitializer, context, apiKey, label, flag), 50L);
                    }
                }
            }
        }
        // Only the branch where no service was running sets this to true.
        return initialized;
    }

    /**
     * Validation failures throw ConfigException at once, while the start itself runs later on
     * SdkController. While isFetchingKey is true, the context, service and manifest checks still
     * run but nothing is started.
     */
    public void initialize(String apiKey, Context context) {
        // Requires the Application object itself, not an Activity or another context.
        if (!(context instanceof Application)) {
            throw new ConfigException("Context passed into SDK is missing or not an application context.");
        } else if (!TutelaSDKService.class.isAssignableFrom(TutelaSDKService.class)) {
            throw new ConfigException("The Service passed is NULL or is not extending TutelaSDKService.class.");
        } else {
            serviceClass = TutelaSDKService.class;
            // Rejects the literal placeholder text in any letter case, after reporting a failed
            // status.
            if (apiKey.equalsIgnoreCase("Your Tutela API Key")) {
                broadcastKeyStatus(context, false);
                throw new ConfigException("Your Tutela API Key is an invalid API key. Please initialize with a valid API key.");
            }
            int frameworkLevel = a1_2.a;
            // The service must be declared in the manifest; an empty query result reports failure
            // and throws with the class's names.
            if (context.getPackageManager().queryIntentServices(new Intent(context, serviceClass), 65536).size() <= 0) {
                broadcastKeyStatus(context, false);
                throw new ConfigException(String.format(Locale.ENGLISH, "Missing %s declaration. Please add the '%s' to your app manifest.", serviceClass.getSimpleName(), serviceClass.getName()));
            } else {
                if (!isFetchingKey) {
                    // Each required permission must be declared; the location group accepts either
                    // coarse or fine location, checked with hasAnyPermission from API 23 and by
                    // manifest declaration below that.
                    for (String permission : RequiredPermissions.permissions) {
                        if (permission.equals("android.permission-group.LOCATION")) {
                            boolean hasLocation;
                            try {
                                if (Build.VERSION.SDK_INT > 22) {
                                    hasLocation = a1_2.hasAnyPermission(context, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"});
                                } else {
                                    hasLocation = a1_2.isPermissionDeclared(context, "android.permission.ACCESS_COARSE_LOCATION") || a1_2.isPermissionDeclared(context, "android.permission.ACCESS_FINE_LOCATION");
                                }
                            } catch (Exception e) {
                                hasLocation = false;
                            }
                            if (!hasLocation)
                                throw new ConfigException("Missing Permission: <uses-permission android:name=\"android.permission.ACCESS_COARSE_LOCATION\"/> or <uses-permission android:name=\"android.permission.ACCESS_FINE_LOCATION\"/> Please add it to the AndroidManifest.xml");
                        } else if (!a1_2.isPermissionDeclared(context, permission)) {
                            throw new ConfigException(TripleConcat.concat("Missing Permission: <uses-permission android:name=\"", permission, "\" /> Please add it to the AndroidManifest.xml"));
                        }
                    }

                    // Starting continues only when reading LocationServices.API completes without
                    // an exception; otherwise a message is printed and nothing is posted.
                    boolean isGmsAvailable = true;
                    try {
                        Api<Api.ApiOptions.NoOptions> api = LocationServices.API;
                    } catch (Exception e) {
                        isGmsAvailable = false;
                        System.out.println("com.google.android.gms.location.LocationServices NOT AVAILABLE.");
                    }

                    if (isGmsAvailable) {
                        // Marks the probe active, then posts the config save and InitRunnable to
                        // SdkController in that order.
                        ProbeSettings.setActive(true);
                        SdkController.post(new DevConfigSaver(context, true));
                        SdkController.post(new InitRunnable(context, "thecrowd", apiKey, false));
                    }
                }
            }
        }
    }

    /**
     * Runs tryInitialize with label "thecrowd" and flag false. On success, API 25 and below go
     * straight to processApiKey, while later releases cancel the earlier job, reset
     * SdkJobScheduler state and post a CrowdUploadTask after 3000 ms.
     */
    public class InitRunnable implements Runnable {
        public Context context;
        public String apiKey;

        public InitRunnable(Context appContext, String label, String key, boolean experimentGroup) {
            this.context = appContext;
            this.apiKey = key;
        }

        @Override
        public void run() {
            try {
                if (tryInitialize(SdkInitializer.this, this.context, this.apiKey, "thecrowd", false)) {
                    if (Build.VERSION.SDK_INT <= 25) {
                        processApiKey(SdkInitializer.this, this.apiKey, "thecrowd", this.context);
                    } else {
                        SdkJobScheduler.cancelEarlierJob(this.context);
                        SdkJobScheduler.scheduled = false;
                        SdkJobScheduler.setContext(this.context);
                        SdkController.postDelayed(new CrowdUploadTask(SdkInitializer.this, false, this.apiKey, this.context), 3000L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
