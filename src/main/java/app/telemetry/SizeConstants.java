package app.telemetry;

// convenience class for static size related constants
public class SizeConstants {
    // base 2 sizes (base 10 would use multiples of 1000)

    /**
     * Kilobyte represents count of bytes in a base-2 Kilobyte.
     */
    public static final int KILOBYTE = (int) Math.pow(2, 10);
    /**
     * represents count of bytes in a base-2 Megabyte.
     */
    public static final int MEGABYTE = (int) Math.pow(2, 20);
    /**
     * represents count of bytes in a base-2 Gigabyte.
     */
    public static final int GIGABYTE = (int) Math.pow(2, 30);

    /**
     * this value is 0xFFFFFFF, which is the maximum that can be expressed in 28 bits.
     */
    public static final String MAX_28_BIT_VALUE = String.valueOf(268435455);
    /**
     * MAX_INT_VALUE represents 2^31 - 1
     */
    public static final String MAX_INT_VALUE = String.valueOf(Integer.MAX_VALUE);
}
