package com.valvirex.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen measures from the context's display metrics.
 */
public class ScreenManager {

    private ScreenManager() {
    }

    /**
     * Converts density-independent pixels to whole pixels, rounded to the nearest.
     */
    public static int parseDP(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    /**
     * Width in pixels of the display in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
