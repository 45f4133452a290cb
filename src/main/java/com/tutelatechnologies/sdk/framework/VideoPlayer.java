package com.tutelatechnologies.sdk.framework;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.telemetry.HlsMediaSourceFactory;
import app.telemetry.LogRegistry;
import app.telemetry.PlaybackStats;
import app.telemetry.StreamSegmentInfo;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The video player: an ExoPlayer player on the given looper that plays one media URL and collects,
 * from the player's events, the stream segments (format per loaded chunk), the loaded bytes and
 * chunk load times, the start time, the buffering and stall events and the dropped frames.
 * All methods but the constructor run on the player's looper; stop() stops the player.
 */
public class VideoPlayer implements AnalyticsListener {
    public final Context context;
    public final Handler handler;
    public final CountDownLatch stopped = new CountDownLatch(1);
    public final List<StreamSegmentInfo> segments = new ArrayList<StreamSegmentInfo>();
    public final List<Long> stalls = new ArrayList<Long>();
    public SimpleExoPlayer player;
    public Runnable stopTask;
    public Format format;
    public long startMs = -32768;
    public long endMs = -32768;
    public long readyMs = -32768;
    public long stallStartMs = -1;
    public long minLoadMs = -32768;
    public long maxLoadMs = -32768;
    public long bytesLoaded = 0;
    public int bufferCount = 0;
    public int droppedFrames = 0;
    public String error;

    public VideoPlayer(Context context, Looper looper) {
        this.context = context;
        this.handler = new Handler(looper);
    }

    /**
     * Builds the player and starts playing the URL: HLS through HlsMediaSourceFactory, any other
     * link as a progressive stream. The stop task runs playMs after the start.
     */
    public void play(Uri uri, long playMs) {
        try {
            startMs = SystemClock.elapsedRealtime();
            player = new SimpleExoPlayer.Builder(context).setLooper(handler.getLooper()).build();
            player.addAnalyticsListener(this);
            MediaSource source;
            if (Util.inferContentType(uri) == C.TYPE_HLS) {
                source = HlsMediaSourceFactory.createHlsMediaSource(context, uri, true);
            } else {
                source = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(context, "exoplayer", null)).createMediaSource(MediaItem.fromUri(uri));
            }
            player.setMediaSource(source);
            player.prepare();
            player.setPlayWhenReady(true);
            handler.postDelayed(stopTask, playMs);
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUVideoPlayer", "Ex while starting the player.", e);
            error = String.valueOf(e);
            finish();
        }
    }

    /**
     * Stops and releases the player. A stall still open is counted up to now.
     */
    public void stop() {
        try {
            endMs = SystemClock.elapsedRealtime();
            if (stallStartMs >= 0) {
                stalls.add(endMs - stallStartMs);
                stallStartMs = -1;
            }
            if (player != null) {
                player.removeAnalyticsListener(this);
                player.stop();
                player.release();
            }
        } finally {
            stopped.countDown();
        }
    }

    /**
     * Runs the stop task now instead of at the end of the configured time.
     */
    public void finish() {
        if (stopTask != null) {
            handler.removeCallbacks(stopTask);
            handler.post(stopTask);
        }
    }

    /**
     * The statistics of the playback, with the codecs, size and frame rate of the last video
     * format. Stall durations are the samples.
     */
    public PlaybackStats getStats(int level) {
        Format f = format;
        PlaybackStats stats = f == null
                ? new PlaybackStats(startMs, endMs, null, -32768, -32768, -32768, level)
                : new PlaybackStats(startMs, endMs, f.codecs, f.width, f.height, (int) f.frameRate, level);
        stats.firstSampleMs = readyMs;
        stats.maxSampleMs = maxLoadMs;
        stats.minSampleMs = minLoadMs;
        stats.bufferCount = bufferCount;
        stats.stallCount = stalls.size();
        stats.samples.addAll(stalls);
        stats.droppedFrames = droppedFrames;
        if (f != null) {
            stats.videoBitrate = f.bitrate;
        }
        return stats;
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        if (state == Player.STATE_BUFFERING) {
            bufferCount++;
            if (readyMs != -32768) {
                stallStartMs = eventTime.realtimeMs;
            }
        } else if (state == Player.STATE_READY) {
            if (readyMs == -32768) {
                readyMs = eventTime.realtimeMs - startMs;
            } else if (stallStartMs >= 0) {
                stalls.add(eventTime.realtimeMs - stallStartMs);
                stallStartMs = -1;
            }
        } else if (state == Player.STATE_ENDED) {
            finish();
        }
    }

    @Override
    public void onPlayerError(EventTime eventTime, ExoPlaybackException e) {
        error = String.valueOf(e.getCause() != null ? e.getCause() : e);
        finish();
    }

    /**
     * Each loaded media chunk adds its bytes and load time, and its format to the segment with the
     * same format (or a new one).
     */
    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo info, MediaLoadData data) {
        bytesLoaded += info.bytesLoaded;
        if (data.dataType != C.DATA_TYPE_MEDIA) {
            return;
        }
        if (minLoadMs == -32768 || info.loadDurationMs < minLoadMs) {
            minLoadMs = info.loadDurationMs;
        }
        if (info.loadDurationMs > maxLoadMs) {
            maxLoadMs = info.loadDurationMs;
        }
        Format f = data.trackFormat;
        if (f == null || data.trackType == C.TRACK_TYPE_AUDIO || data.trackType == C.TRACK_TYPE_TEXT) {
            return;
        }
        format = f;
        StreamSegmentInfo segment = null;
        for (StreamSegmentInfo s : segments) {
            if (s.codecs != null && s.matchesFormat(f.bitrate, (int) f.frameRate, f.width, f.height, f.codecs)) {
                segment = s;
            }
        }
        if (segment == null) {
            segment = new StreamSegmentInfo(eventTime.realtimeMs - startMs, f, data.mediaEndTimeMs, data.mediaStartTimeMs);
            segments.add(segment);
        }
        segment.timestamps.add(data.mediaStartTimeMs);
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int count, long elapsedMs) {
        droppedFrames += count;
    }
}
