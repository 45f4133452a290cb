package androidx.viewpager2.adapter;

/**
 * Program code under a library name: a message followed by a number.
 */
public class a_2 {
    public static String a(String text, long value) {
        return text + value;
    }
}
