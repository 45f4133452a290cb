/*
 * Joins two strings in order, first then second, with no separator.
 */
package stringutil;

/**
 * Joins two strings.
 */
public final class PairConcat {
    private PairConcat() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
