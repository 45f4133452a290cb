package util;

/**
 * Starts a log message from two parts.
 */
public final class MessageBuilder {
    private MessageBuilder() {
    }

    public static StringBuilder build(String first, String second) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        return sb;
    }
}
