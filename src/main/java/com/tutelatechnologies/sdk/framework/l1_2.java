package com.tutelatechnologies.sdk.framework;

/**
 * Constants of the framework and the placeholder lists built from them.
 */
public final class l1_2 {
    /** The constants bundle. */
    public static final b_2 a = new b_2();

    /** Matched against running service class names: any service of the framework package. */
    public static final String FRAMEWORK_PACKAGE = l1_2.class.getPackage().getName();

    /** Detail text of a measurement that has not run. */
    public static final String EMPTY_DETAIL = "-16384";
    /** Detail text of a measurement whose detail is not filled. */
    public static final String DEFAULT_DETAIL = "-32768";

    private l1_2() {
    }

    /** A placeholder list of {@code n} copies of the value, e.g. "[-16384,-16384]". */
    public static String placeholderList(int n, String value) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.append(']').toString();
    }
}
