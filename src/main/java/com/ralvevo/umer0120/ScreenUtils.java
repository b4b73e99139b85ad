/*
 * Static helpers that read the context's current configuration and display metrics on every call,
 * so results follow rotation.
 */
package com.ralvevo.umer0120;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Orientation and size of the screen, from a context's configuration and display metrics.
 */
public class ScreenUtils {
    public static boolean isLandscape(final Context context) {
        // Portrait, square and undefined orientations all give false.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return the width of the screen in pixels
     */
    public static int getScreenWidth(final Context context) {
        // Raw pixels, not dp, for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
