/*
 * Describes one stretch of played media by its start time, offset, duration and the format's
 * codecs, bitrate, frame rate and dimensions. matchesFormat lets callers check whether a new
 * format equals this one.
 */
package app.telemetry;

import com.google.android.exoplayer2.Format;

import com.tutelatechnologies.sdk.framework.b_2;
import com.tutelatechnologies.sdk.framework.l1_2;

import java.util.ArrayList;
import java.util.List;

public class StreamSegmentInfo {
    public final long startTime;
    public long startOffset;
    public final long duration;
    public long remainingDuration;
    public final String codecs;
    public final int bitrate;
    public final int frameRate;
    public final int width;
    public final int height;
    public int minLevel;
    public int prevLevel;
    public int lastLevel;
    public List<Long> timestamps;
    
    public StreamSegmentInfo(long period, Format format, long endTime, long periodOffset) {
    	b_2 config = l1_2.a;
    	// The three level fields start at -32768, the smallest short value.
    	minLevel = -32768;
    	prevLevel = -32768;
    	lastLevel = -32768;
    	timestamps = new ArrayList<Long>();
        this.startOffset = periodOffset;
        this.startTime = period;
        this.codecs = format.codecs;
        this.bitrate = format.bitrate;
        // The float frame rate is truncated, so 29.97 is stored as 29.
        this.frameRate = (int)format.frameRate;
        this.width = format.width;
        this.height = format.height;
        // Example: endTime 10000 and periodOffset 2500 give a duration of 7500. remainingDuration
        // starts equal to it.
        this.duration = endTime - this.startOffset;
        this.remainingDuration = duration;
    }
    
    /**
     * Throws if this segment's codecs are null. A null codecs argument against non-null codecs
     * returns false.
     */
    public boolean matchesFormat(int bitrate, int frameRate, int width, int height, String codecs){
    	return this.bitrate==bitrate && this.frameRate == frameRate &&
    			this.width == width && this.height == height &&
    			this.codecs.equals(codecs);
    }
}
