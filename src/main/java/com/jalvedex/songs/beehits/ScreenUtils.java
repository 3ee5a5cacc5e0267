/*
 * Static helpers that read a Context's configuration and display metrics to size grids; the
 * private constructor keeps the class from being instantiated.
 */
package com.jalvedex.songs.beehits;

import android.content.Context;
import android.util.DisplayMetrics;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * True on a large screen (smallest width of 600dp or more), where grids adapt their columns.
     */
    static boolean isAdaptiveLayout(Context context) {
        return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
    }

    /**
     * The width in pixels of the screen held upright: the smaller side of the display.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same value in portrait and landscape, e.g. 600 for a
        // 960x600 display either way round.
        return (Math.min(metrics.widthPixels, metrics.heightPixels));
    }
}
