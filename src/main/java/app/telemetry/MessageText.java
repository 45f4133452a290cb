package app.telemetry;

/**
 * A message followed by a number.
 */
public class MessageText {
    public static String withNumber(String text, long value) {
        return text + value;
    }
}
