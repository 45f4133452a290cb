package com.tutelatechnologies.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.HandlerThread;

import app.telemetry.DashManifestLoader;
import app.telemetry.LogRegistry;
import app.telemetry.MediaLinkParams;
import app.telemetry.NetworkQueueController;
import app.telemetry.PrefsStore;
import app.telemetry.SdkState;
import app.telemetry.StreamSegmentInfo;
import app.telemetry.UrlResolver;
import app.telemetry.VideoStopTask;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The video test: resolves the configured video link to a media URL, plays it with a VideoPlayer player
 * for the link's configured time (timeout, ms), stops the player through VideoStopTask and stores
 * the result row in the VideoTest table. It runs on the network queue under the tag "_V".
 */
public class VideoTestJob implements Runnable {
    /**
     * The video test link; null when none is configured. HLS links (type 8, or type 4 ending in
     * .m3u8) are played as they are.
     */
    public static MediaLinkParams linkParams = null;
    /** Base URL of the remote link resolver; it ends with "/". */
    public static String resolverUrl = "https://video-resolver.example/";
    public static final String TABLE = "VideoTest";

    /** Set when stopping the player failed. */
    public final AtomicBoolean stopFailed = new AtomicBoolean(false);
    public final Context context;
    public final MediaLinkParams params;

    public VideoTestJob(Context context, MediaLinkParams params) {
        this.context = context;
        this.params = params;
    }

    /**
     * Queues a video test of the configured link, if there is one.
     */
    public static boolean enqueue(Context context) {
        MediaLinkParams params = linkParams;
        return params != null && NetworkQueueController.enqueue(new VideoTestJob(context, params), "_V");
    }

    /**
     * The media URL to play: an HLS link itself, the DASH manifest for type 6, else what UrlResolver
     * finds by the resolver mode (the link's flags), remotely as the fallback.
     */
    public String resolveMediaUrl() {
        if (params.isHlsStream()) {
            return params.url;
        }
        String deployment = PrefsStore.getDeploymentKey(context);
        if (params.type == 6) {
            return new DashManifestLoader(params).loadManifest(context, resolverUrl, deployment);
        }
        return new UrlResolver(params, params.flags).resolve(context, resolverUrl, deployment);
    }

    @Override
    public void run() {
        long time = System.currentTimeMillis();
        String mediaUrl = null;
        String error = null;
        VideoPlayer player = null;
        HandlerThread thread = null;
        try {
            mediaUrl = resolveMediaUrl();
            if (mediaUrl == null) {
                error = "Unresolved link";
            } else if (params.type == 6) {
                error = "DASH manifest resolved; no DASH player";
            } else {
                thread = new HandlerThread("TUVideo");
                thread.start();
                final VideoPlayer p = new VideoPlayer(context, thread.getLooper());
                final Uri uri = Uri.parse(mediaUrl);
                p.stopTask = new VideoStopTask(this, p);
                p.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        p.play(uri, params.timeout);
                    }
                });
                player = p;
                if (!p.stopped.await(params.timeout + 60000L, TimeUnit.MILLISECONDS)) {
                    error = "Player did not stop";
                } else {
                    error = p.error;
                }
            }
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUVideoTest", "Ex during the video test.", e);
            error = String.valueOf(e);
        } finally {
            if (thread != null) {
                thread.quitSafely();
            }
        }
        storeResult(time, mediaUrl, player, error);
    }

    /**
     * Stores the result row: the statistics and segments of what the player loaded and reported.
     */
    public long storeResult(long time, String mediaUrl, VideoPlayer player, String error) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("link", params.url);
        values.put("mediaUrl", mediaUrl);
        if (player != null) {
            values.put("stats", player.getStats(params.level).toString());
            StringBuilder segments = new StringBuilder();
            for (StreamSegmentInfo s : new ArrayList<StreamSegmentInfo>(player.segments)) {
                segments.append(String.format(Locale.ENGLISH, "[%d,%d,%d,%d,%d,%d,%s]", s.startTime, s.duration, s.bitrate, s.frameRate, s.width, s.height, s.codecs));
            }
            values.put("segments", segments.toString());
            values.put("bytesLoaded", player.bytesLoaded);
        }
        values.put("error", error);
        values.put("stopFailed", stopFailed.get() ? 1 : 0);
        try {
            return SdkState.getDatabase().insert(TABLE, null, values);
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUVideoTest", "Ex while storing the video test.", e);
            return -1;
        }
    }
}
