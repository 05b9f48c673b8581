/*
 * Static helpers that read screen sizes from the context's current Configuration; the private
 * constructor keeps the class from being instantiated.
 */
package com.obsaTec;

import android.content.Context;

/**
 * Screen facts read from a context's Configuration.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A tablet's smallest width is 600 dp or more.
     */
    public static boolean isTablet(Context context) {
        // Uses the smallest width, so the answer stays the same when the device rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
