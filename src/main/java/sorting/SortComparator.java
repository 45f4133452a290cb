/*
 * One comparator class whose mode selects among three orderings: slow-motion segments, formats by
 * bitrate, or samples by value. Two shared instances are built statically for modes 1 and 2.
 */
package sorting;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.mp4.SlowMotionData;
import com.google.common.collect.ComparisonChain;

import telemetry.SampleWindow;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public static final SortComparator BITRATE_COMPARATOR;
    public static final SortComparator LEVEL_COMPARATOR;
    /**
     * 0 orders segments, 1 orders formats, any other value orders samples; other object types fail
     * the cast.
     */
    public final int mode;


    @Override
    public final int compare(Object o1, Object o2) {


        switch (mode) {
            case 0: {
                SlowMotionData.Segment o11 = (SlowMotionData.Segment) o1;
                SlowMotionData.Segment o22 = (SlowMotionData.Segment) o2;
                // Ascending by start time, then end time, then speed divisor, each tie falling to
                // the next key.
                return ComparisonChain.start().compare(o11.startTimeMs, o22.startTimeMs)
                        .compare(o11.endTimeMs, o22.endTimeMs)
                        .compare(o11.speedDivisor, o22.speedDivisor).result();
            }
            case 1: {
                Format o11 = (Format) o1;
                Format o22 = (Format) o2;
                // Descending: o1 at 500 and o2 at 800 gives 300, so the higher bitrate sorts
                // first.
                return o22.bitrate - o11.bitrate;
            }
            default: {
                SampleWindow.Sample o11 = (SampleWindow.Sample) o1;
                SampleWindow.Sample o22 = (SampleWindow.Sample) o2;
                Comparator<SampleWindow.Sample> comparator = SampleWindow.sampleComparator;
                return Float.compare(o11.value, o22.value);
            }
        }
    }



    static {
        BITRATE_COMPARATOR = new SortComparator(1);
        LEVEL_COMPARATOR = new SortComparator(2);
    }

    public SortComparator(int num) {
        super();
        mode = num;

    }
}
