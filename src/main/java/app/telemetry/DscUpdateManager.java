/*
 * Downloads a signed deployment configuration, validates it, stores it in preferences and
 * announces the outcome with a local broadcast. refreshConfig calls ConfigFetcher.fetch, which
 * builds the URL, downloads the payload and checks server time, the expiry header, the HTTP status
 * and the signature, then returns a FetchResult. refreshConfig splits the accepted JSON into
 * top-level entries, replaces the stored set and calls broadcastRefreshed. startPeriodicUpdates
 * schedules a task that runs refreshConfig(true) once the stored expiry time has passed. Refreshes
 * are serialized on a static lock, timer changes use a second lock, and the constructor starts no
 * timer.
 */
package app.telemetry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.appcompat.R$layout;
import androidx.appcompat.R$string;

import com.tutelatechnologies.sdk.framework.DownloadResponse;
import com.tutelatechnologies.sdk.framework.EventRecorder;
import com.tutelatechnologies.sdk.framework.LogLevel;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Fetches, validates, and caches the deployment configuration (DSC) payload.
 */
public final class DscUpdateManager {
    public static final Object readLock = new Object();
    /**
     * Static, so refreshes from every instance run one at a time and never interleave the
     * clear-and-rewrite of the shared preferences.
     */
    public static final Object refreshLock = new Object();
    /**
     * Guards creation and shutdown of timer so that a start and a stop cannot race.
     */
    public static final Object timerLock = new Object();
    public Context context;
    public final ConfigStore preferenceStore;
    /**
     * Stays null until startPeriodicUpdates runs. isScheduled treats both null and a shut-down
     * executor as not scheduled.
     */
    public ScheduledExecutorService timer = null;
    /**
     * Zero selects the default period of 3600 seconds, and in that case initialDelaySeconds is
     * ignored and the first check runs at once.
     */
    public long intervalSeconds = 0L;
    public long initialDelaySeconds = 0L;
    public ConfigFetcher configFetcher;
    public final LocalBroadcaster broadcaster;
    public final MetaStore metaStore;

    public DscUpdateManager(Context context) {
        this.context = context;
        this.preferenceStore = new PrefsConfigStore(context);
        String token = PrefsStore.getDeploymentKey(context);
        this.configFetcher = new ConfigFetcher(token, context);
        this.broadcaster = LocalBroadcaster.getInstance(context);
        this.metaStore = new MetaStore(this.preferenceStore);
        // On a new instance the timer is still null, so this call does nothing. Periodic checks
        // begin only after startPeriodicUpdates.
        this.stopPeriodicUpdates();
    }

    /**
     * Takes the first value of the uTimeSecondsSalt header, turns it into bytes with R$layout.i
     * and reads the UTF-8 result as a decimal count of seconds. If that header is absent, the list
     * lookup throws; if the text is not numeric, Long.valueOf throws. Either exception reaches the
     * catch in fetch, which returns a plain failure.
     */
    public static DscHeaders parseSignedHeaders(Map headers) throws UnsupportedEncodingException {
        DscHeaders result = new DscHeaders();
        String asUTF8 = null;
        result.salt = (String)((List)headers.get("uTimeSecondsSalt")).get(0);
        if(result.salt != null) {
            byte[] saltBytes = R$layout.i(result.salt);
            asUTF8 = new String(saltBytes, "UTF-8");
        }

        // An expiry of 0 always lies in the past, so fetch then rejects the download as expired.
        if(asUTF8 == null) {
            result.expiryTime = 0L;
        } else {
            result.expiryTime = Long.valueOf(asUTF8);
        }

        // A missing Signature header yields an empty string, which is still handed to the
        // signature check.
        result.signature = headers.containsKey("Signature")?(String)((List)headers.get("Signature")).get(0):"";
        return result;
    }

    /**
     * Only text beginning with "{" is parsed. Each top-level value must itself be a JSON object
     * and is stored as its serialized text. Any other value makes getJSONObject throw, and the map
     * is cleared. For example, {"a":{"x":1},"b":2} returns an empty map rather than just "a".
     */
    public final Map<String, String> parseConfigEntries(String configText) {
        Map mapped = new HashMap<String, String>();
        boolean isJsonConfig = configText != null && !configText.isEmpty() && configText.startsWith("{");
        if(!isJsonConfig) {
            int logLevel = LogLevel.INFO.level;
            LogRegistry.dispatch(logLevel, "TUDSCUpdateManager", "Invalid DSC configuration. Result is:[" + configText + "]", null);
        } else {
            try {
                JSONObject configJson = new JSONObject(configText);
                Iterator keys = configJson.keys();

                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    JSONObject value = configJson.getJSONObject(key);
                    mapped.put(key, value.toString());
                }
            } catch (Exception ex) {
                LogRegistry.dispatch(LogLevel.WARNING.level, "TUDSCUpdateManager", "Problem pulling top-level keys out of raw configuration.", ex);
                mapped.clear();
            }
        }

        return mapped;
    }

    /**
     * The previous signature is read first because a successful fetch overwrites
     * LastSuccessfulDSCSignature. When broadcastIfChanged is false, a successful store sends no
     * broadcast, but every failure still does.
     */
    public void refreshConfig(boolean broadcastIfChanged) {
        synchronized(refreshLock) {
            String previousSignature = this.getLastSignature();
            // The fetcher is rebuilt lazily. If context is also null, the method returns without
            // any broadcast.
            if(this.configFetcher == null) {
                if(this.context == null) {
                    return;
                }

                String token = PrefsStore.getDeploymentKey(this.context);
                this.configFetcher = new ConfigFetcher(token, this.context);
            }

            ConfigFetcher.FetchResult fetchResult = this.configFetcher.fetch();
            if(fetchResult.signatureFailure) {
                this.broadcastRefreshed(false, false, true);
            } else if(!fetchResult.hasConfig || fetchResult.configJson == null) {
                this.broadcastRefreshed(false, false, false);
                int logLevelInfo = LogLevel.INFO.level;
                LogRegistry.dispatch(logLevelInfo, "TUDSCUpdateManager", "Refresh configuration did not replace local, due to no configuration downloaded.", null);
            } else {
                HashMap mapped = (HashMap)this.parseConfigEntries(fetchResult.configJson);
                // An empty map leaves the stored configuration untouched and is reported as a
                // plain failure.
                if(!mapped.isEmpty()) {
                    SharedPreferences.Editor editor = ((PrefsConfigStore) this.preferenceStore).preferences.edit();
                    // Clearing and committing before the writes removes any key that the new
                    // payload no longer contains.
                    editor.clear();
                    editor.commit();
                    String updateTime = Long.toString(System.currentTimeMillis());
                    // The meta store wraps the same ConfigStore as preferenceStore, so this
                    // timestamp must be written after the clear above or it would be wiped.
                    SharedPreferences.Editor metaEditor = ((PrefsConfigStore) this.metaStore.store).preferences.edit();
                    metaEditor.putString("updateManagerMeta", updateTime);
                    metaEditor.commit();
                    Iterator entry = mapped.entrySet().iterator();

                    while(entry.hasNext()) {
                        Map.Entry argList = (Map.Entry)entry.next();
                        String key = (String)argList.getKey();
                        String value = (String)argList.getValue();
                        ((PrefsConfigStore) this.preferenceStore).put(key, value);
                    }

                    Context ctx = this.context;
                    String configJson = fetchResult.configJson;
                    // The whole raw JSON is also kept, Base64-encoded, under dev_config_1. If
                    // encoding returns null, "-32768" is stored instead.
                    String encodedConfig = R$string.toBase64(configJson.getBytes());
                    if(encodedConfig == null) {
                        encodedConfig = "-32768";
                    }
                    PrefsStore.putString(ctx, null, "dev_config_1", encodedConfig);
                    String currentSig = this.getLastSignature();
                    // True when the signature stored by this fetch equals the one read before it.
                    // The value is sent as the UNCHANGED_CONFIGURATION extra.
                    boolean changed = currentSig != null && currentSig.equals(previousSignature);
                    if(broadcastIfChanged) {
                        this.broadcastRefreshed(true, changed, false);
                    }
                } else {
                    this.broadcastRefreshed(false, false, false);
                }

            }
        }
    }

    /**
     * One action carries three flags. (true, x, false) means a new configuration was stored,
     * (false, false, true) means the signature was rejected, and (false, false, false) means any
     * other failure.
     */
    public final void broadcastRefreshed(boolean success, boolean unchanged, boolean signatureFailure) {
        Intent broadcastIntent = new Intent("TU: Configuration_Refreshed");
        broadcastIntent.putExtra("TU: UNCHANGED_CONFIGURATION", unchanged);
        broadcastIntent.putExtra("TU: DOWNLOAD_DSC_SUCCESS", success);
        broadcastIntent.putExtra("SIGNATURE_FAILURE", signatureFailure);
        this.broadcaster.send(broadcastIntent);
    }

    public void startPeriodicUpdates() {
        synchronized(timerLock) {
            try {
                // While a live timer exists, repeated calls do nothing.
                if(!this.isScheduled()) {
                    // The task only checks expiry. Without a stored expiry, getExpiryTime returns
                    // the epoch, so the first run refreshes.
                    Runnable expiryCheck = new Runnable() {
                        @Override
                        public void run() {
                            LogRegistry.dispatch(LogLevel.INFO.level, "TUDSCUpdateManager", "Expiry Time: " + DscUpdateManager.this.getExpiryTime(), null);
                            if((new Date()).after(DscUpdateManager.this.getExpiryTime())) {
                                DscUpdateManager.this.refreshConfig(true);
                            }

                        }
                    };
                    // A fresh single-thread executor is created on each start, replacing one that
                    // stopPeriodicUpdates shut down.
                    this.timer = Executors.newScheduledThreadPool(1);
                    // Example: with intervalSeconds 600 and initialDelaySeconds 30, the first
                    // check runs after 30 s and then every 600 s. With intervalSeconds 0, it runs
                    // at once and then every 3600 s.
                    long initialDelay = this.intervalSeconds != 0L?this.initialDelaySeconds:0L;
                    long interval = this.intervalSeconds != 0L?this.intervalSeconds:3600L;
                    if(this.timer != null && !this.timer.isShutdown()) {
                        this.timer.scheduleAtFixedRate(expiryCheck, initialDelay, interval, TimeUnit.SECONDS);
                    }
                }
            } catch (RejectedExecutionException ex) {
                LogRegistry.dispatch(LogLevel.WARNING.level, "TUDSCUpdateManager", "Error while scheduling Runnable in esTimer.", ex);
            } catch (Exception ex) {
                LogRegistry.dispatch(LogLevel.ERROR.level, "TUDSCUpdateManager", "Error while starting DSC periodic updater.", ex);
            }

        }
    }

    public void stopPeriodicUpdates() {
        synchronized(timerLock) {
            if(this.isScheduled()) {
                // shutdownNow interrupts a task that is running. The field keeps the executor, but
                // isScheduled now reports false.
                this.timer.shutdownNow();
            }

        }
    }

    public boolean isScheduled() {
        return this.timer != null && !this.timer.isShutdown();
    }

    /**
     * Writes "0" as the update time, the same key that refreshConfig sets to the current millis.
     */
    public void resetUpdateMeta() {
        String updateTime = Long.toString(0L);
        SharedPreferences.Editor editor = ((PrefsConfigStore) this.metaStore.store).preferences.edit();
        editor.putString("updateManagerMeta", updateTime);
        editor.commit();
    }

    public String getLastSignature() {
        return PrefsStore.getDefaultString(this.context, "LastSuccessfulDSCSignature");
    }

    /**
     * The stored value is in seconds, as written by fetch, so it is scaled to milliseconds. For
     * example, "90" gives Date(90000). Non-numeric text makes parseLong throw.
     */
    public Date getExpiryTime() {
        String rawExpiry = PrefsStore.getDefaultString(this.context, "LastDSCExpiryTime");
        if(rawExpiry == null) {
            return new Date(0L);
        } else {
            long expiryMillis = Long.parseLong(rawExpiry) * 1000L;
            return new Date(expiryMillis);
        }
    }

    /**
     * expiryTime is in seconds since the epoch, as parsed from the salt header.
     */
    public static final class DscHeaders {
        public String salt;
        public String signature;
        public Long expiryTime;
    }

    public static class ConfigFetcher {
        public HttpDownloader httpClient;
        public final Context context;
        public final String token;

        /**
         * Every fetcher shares the process-wide HttpDownloader.instance and creates it if it is
         * absent.
         */
        public ConfigFetcher(String token, Context context) {
            if(HttpDownloader.instance == null) {
                HttpDownloader.instance = new HttpDownloader();
            }

            this.httpClient = HttpDownloader.instance;
            this.token = token;
            this.context = context;
        }

        /**
         * Locale.ENGLISH keeps the %d values in ASCII digits whatever the device locale. On a
         * malformed URL this returns null, and fetch still passes that null to download.
         */
        public final URL buildUrl() {
            Object[] urlParams = new Object[]{DscConfiguration.getInstance(this.context).getConfigurationUrl(), this.token, Integer.valueOf(3), Integer.valueOf(1), Build.VERSION.RELEASE, "11.0.66", Integer.valueOf(Build.VERSION.SDK_INT)};
            String urlStr = String.format(Locale.ENGLISH, "%s?token=%s&credentialVersion=%d&algorithmVersion=%d&os=android&osVersion=%s&sdkVersion=%s&apiVersion=%d", urlParams);

            try {
                return new URL(urlStr);
            } catch (Exception ex) {
                LogRegistry.dispatch(LogLevel.WARNING.level, "TUDSCUpdateManager", ex.getMessage(), ex);
                return null;
            }
        }

        /**
         * Checks run in this order: download, body decode, header parse, server time, expiry, HTTP
         * status, signature. Only a failed signature sets signatureFailure, and the expiry and
         * signature are stored only after the signature passes.
         */
        public FetchResult fetch() {
            try {
                URL url = this.buildUrl();
                if(this.httpClient == null) {
                    if(this.context == null) {
                        return new FetchResult(false, null, false);
                    }

                    if(HttpDownloader.instance == null) {
                        HttpDownloader.instance = new HttpDownloader();
                    }

                    this.httpClient = HttpDownloader.instance;
                }

                ParcelableRecord record = this.httpClient.download(url);
                if(record == null) {
                    LogRegistry.dispatch(LogLevel.INFO.level, "TUDSCUpdateManager", "Downloading DSC config failed #1.", null);
                    return new FetchResult(false, null, false);
                }

                byte[] body = ((DownloadResponse) record).body;
                String rawConfig = "";
                // An empty or missing body leaves rawConfig as "", and that value still goes to
                // the verifier.
                if(body != null && body.length != 0) {
                    try {
                        rawConfig = new String(body, "UTF-8");
                    } catch (Exception ex) {
                        LogRegistry.dispatch(LogLevel.WARNING.level, "TUStandardByteProcessing", ex.getMessage(), ex);
                        rawConfig = "-32768";
                    }
                }

                DscHeaders headers = DscUpdateManager.parseSignedHeaders(((DownloadResponse) record).headers);
                long nowSeconds = System.currentTimeMillis() / 1000L;
                boolean expired = headers.expiryTime.longValue() < nowSeconds;
                // The check passes only when local time and serverTime differ by less than the
                // tolerance. For example, with a tolerance of 300, a gap of 100 s passes and a gap
                // of 400 s fails.
                boolean timeMismatch = (long)Math.abs(nowSeconds - ((DownloadResponse) record).serverTime) < SdkState.getHelper().timeToleranceSeconds;
                if(!timeMismatch) {
                    LogRegistry.dispatch(LogLevel.WARNING.level, "TUDSCUpdateManager", "Time Server Validation failed", null);
                    EventRecorder.recordValidationResult(false, true, false, false);
                    return new FetchResult(false, null, false);
                }

                if(expired) {
                    LogRegistry.dispatch(LogLevel.WARNING.level, "TUDSCUpdateManager", "DSC Download Timestamp Expired", null);
                    return new FetchResult(false, null, false);
                }

                String salt = headers.salt;
                String eTag = headers.signature;
                // Because status is checked after the time and expiry checks, an error response
                // with unusable headers fails earlier, through the exception path.
                if(((DownloadResponse) record).statusCode >= 400) {
                    LogRegistry.dispatch(LogLevel.INFO.level, "TUDSCUpdateManager", "Deployment Configuration Not Available.", null);
                    return new FetchResult(false, null, false);
                }

                boolean validated = SignatureVerifier.verifySignature(rawConfig, this.token, salt, eTag);
                if(validated) {
                    // These two values are later read by getExpiryTime and getLastSignature.
                    PrefsStore.putString(this.context, null, "LastDSCExpiryTime", String.valueOf(headers.expiryTime));
                    PrefsStore.putString(this.context, null, "LastSuccessfulDSCSignature", eTag);
                    return new FetchResult(false, rawConfig, true);
                }

                LogRegistry.dispatch(LogLevel.INFO.level, "TUDSCUpdateManager", "Downloaded DSC failed security check.", null);
                return new FetchResult(true, null, false);
            } catch (Exception ex) {
                int level = LogLevel.WARNING.level;
                LogRegistry.dispatch(level, "TUDSCUpdateManager", "DSC Download Check  Error: " + ex.getMessage(), ex);
            }

            return new FetchResult(false, null, false);
        }

        /**
         * fetch produces three shapes: (false, null, false) for failure, (true, null, false) for a
         * rejected signature and (false, json, true) for success.
         */
        public static class FetchResult {
            public final boolean signatureFailure;
            public final String configJson;
            public final boolean hasConfig;

            public FetchResult(boolean signatureFailure, String configJson, boolean hasConfig) {
                this.signatureFailure = signatureFailure;
                this.configJson = configJson;
                this.hasConfig = hasConfig;
            }
        }
    }

    /**
     * In this class it is built around preferenceStore, so metadata and configuration entries
     * share one preference file.
     */
    public static class MetaStore {
        public final ConfigStore store;

        public MetaStore(ConfigStore store) {
            this.store = store;
        }
    }
}
