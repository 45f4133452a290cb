package android.support.v4.media;

/**
 * Program code under a library name: starts a message with the given text.
 */
public class a_2 {
    public static StringBuilder a(String start) {
        return new StringBuilder(start);
    }
}
