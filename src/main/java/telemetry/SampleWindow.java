package telemetry;

import java.util.Comparator;

/**
 * A window of weighted samples: the sample type and the order by value that SortComparator uses.
 */
public class SampleWindow {
    public static final Comparator<Sample> sampleComparator = (a, b) -> Float.compare(a.value, b.value);

    public static class Sample {
        public float value;
    }
}
