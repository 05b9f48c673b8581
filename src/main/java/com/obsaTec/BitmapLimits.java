/*
 * Holds the two values as plain static ints, so every reader in the process sees the same pair.
 */
package com.obsaTec;

/**
 * The largest bitmap the hardware canvas can draw, recorded by MaxTextureSizeLinearLayout; 0 until
 * it is known.
 */
public final class BitmapLimits {
    public static int maxWidth;
    public static int maxHeight;

    private BitmapLimits() {
    }
}
