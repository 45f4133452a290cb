/*
 * Joins three strings in the given order, with no separator between them.
 */
package textutil;

/**
 * Joins three strings.
 */
public final class TripleConcat {
    private TripleConcat() {
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
