/*
 * Holds one playback's fixed format values and its mutable measurements, and renders a subset as a
 * fifteen-item bracketed, comma-separated list. toString derives the sample average, minimum and
 * maximum in seconds, writes them back into the matching fields, picks the first video codec, and
 * formats everything with a fixed locale.
 */
package app.telemetry;

import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.tutelatechnologies.sdk.framework.b_2;
import com.tutelatechnologies.sdk.framework.l1_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Playback statistics, formatted by toString() as a bracketed list.
 */
public class PlaybackStats {


    public final long startMs;
    public final long endMs;
    public final String codecs;
    public final int width;
    public final int height;
    public final int frames;
    public final int level;


    /**
     * Each measurement field starts at -32768 and prints as that value unless assigned; toString
     * overwrites averageSec, minSec and maxSec only when samples is non-empty.
     */
    public long firstSampleMs = -32768;

    public long maxSampleMs = -32768;

    public long minSampleMs = -32768;

    public int bufferCount = -32768;

    public int stallCount = -32768;

    public double averageSec = -32768;

    public double minSec = -32768;

    public double maxSec = -32768;

    public int droppedFrames = -32768;

    public int videoCodec = -32768;

    public int videoBitrate = -32768;

    public boolean enabled = true;

    /**
     * toString sorts this list in place, so callers see it reordered afterwards.
     */
    public final List<Long> samples = new ArrayList<Long>();

    /**
     * Constructor for PlaybackStats
     */
    public PlaybackStats(long startUs, long endUs, String codecs,
        int width, int height, int frames, int level) {
        b_2 config = l1_2.a;

        this.startMs = startUs;
        this.codecs = codecs;
        this.width = width;
        this.height = height;
        this.frames = frames;
        this.level = level;

        this.endMs = endUs;
    }


    @Override
    public String toString() {
        // Build average, max, min in seconds.
        double avg = 0;
        double max = 0;
        double min = 0;
        long sum = 0;
        String codec_s = "-32768";
        int bps = 0;
        double width_s = 0.0;

        final double t = 1000.0;


        {

            // Build Sample Averages
            if (this.samples.size() > 0) {
                // Sorting puts the smallest sample first and the largest last, which the min and
                // max reads rely on; [3000,1000,2000] gives sum 6000, average 2.0, max 3.0, min
                // 1.0.
                Collections.sort(samples);
                for (Long i : samples) {
                    sum += i;

                }
                avg = ((double) sum / (double) samples.size()) / t;
                max = (double) (samples.get(samples.size() - 1)) / t;
                min = (double) (samples.get(0)) / t;
                averageSec = avg;
                maxSec = max;
                minSec = min;
            }
        }
        b_2 config = l1_2.a;
        String[] codecArray = Util.splitCodecs(this.codecs);
        // Keeps the first codec whose MIME type is video; if none qualifies, codec_s stays
        // "-32768".
        for (String p : codecArray) {
            String mimeType = MimeTypes.getMediaMimeType(p);
            if (mimeType != null && MimeTypes.isVideo(mimeType)) {
                codec_s = p;
                break;
            }
        }

        // Codecs containing brackets or commas are replaced by the default value
        {
            // A comma or bracket in the codec would split or close a field of the bracketed output
            // list.
            if (codec_s != null && codec_s.matches(".*[\\[,\\]].*")) {
                b_2 defaults = l1_2.a;
                codec_s = "-32768";
            }
        }

        bps = this.width;
        // Width is divided by 1000, so 1920 prints as 1.92; bps is then reused to print the height
        // unchanged.
        width_s = ((double) bps / t);


        bps = this.height;

        // A fixed locale keeps the number formatting independent of the device locale.
        Locale loc = Locale.ENGLISH;

        String temp = "[%d,%d,%d,%d,%d,%s,%s,%s,%d,%s,%d,%s,%d,%d,%d]";

        Object[] data = new Object[] {
                firstSampleMs,
                maxSampleMs,
                minSampleMs,
                bufferCount,
                stallCount,
                averageSec,
                minSec,
                maxSec,
                droppedFrames,
                codec_s,
                videoBitrate,
                width_s,
                bps,
                frames,
                level,
        };


        return String.format(loc, temp, data);
    }
}
