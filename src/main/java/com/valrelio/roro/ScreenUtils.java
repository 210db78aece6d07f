/*
 * Static helpers that classify the device by its resource configuration and measure the screen so
 * that layout code can size itself the same way in either orientation.
 */
package com.valrelio.roro;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * A large or extra-large screen counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout; the size constants are ordered, so >= LARGE
        // also admits XLARGE.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in portrait, in pixels: the display's shorter side, whatever the current
     * orientation.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
