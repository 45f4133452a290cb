/*
 * Builds an ExoPlayer HLS MediaSource for a URI, reading it through a DefaultDataSourceFactory
 * with the user agent "exoplayer".
 */
package app.telemetry;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class HlsMediaSourceFactory {

    public static MediaSource createHlsMediaSource(Context ctx, Uri url, boolean isNew) {
        DefaultDataSourceFactory dhdsf = new DefaultDataSourceFactory(ctx, "exoplayer", null);
        HlsMediaSource.Factory hlsMsFactory = new HlsMediaSource.Factory(dhdsf);
        // isNew selects the MediaItem overload of createMediaSource; false passes the Uri
        // directly.
        if(!isNew) {
            return hlsMsFactory.createMediaSource(url);
        } else {
            return hlsMsFactory.createMediaSource(MediaItem.fromUri(url));
        }
    }
}
