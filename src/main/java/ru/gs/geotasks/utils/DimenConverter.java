/*
 * Scales by the display density: at density 3.0, 16 dp is 48 px and 48 px converts back to 16 dp.
 * Results are floats and are not rounded.
 */
package ru.gs.geotasks.utils;

import android.content.Context;

/**
 * Converts between density-independent pixels and screen pixels with the display density.
 */
public class DimenConverter {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
