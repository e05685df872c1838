/*
 * Holds one shared four-element long array of timing values.
 */
package app.bluetooth;

public abstract class VibrationPatterns {
    public static final long[] pattern = new long[] {0L, 500L, 400L, 500L};
}
