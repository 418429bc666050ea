/*
 * Converts density-independent pixels to whole pixels for the context's display, rejecting a null
 * context or a negative value with IllegalArgumentException.
 */
package com.ixlavio.global.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public abstract class DimenUtils {

    public static int dpToPx(Context context, int dpValue) {
        validateDimension(context, dpValue, "dpValue");
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float displayDensity = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue,
            metrics
        );

        // The cast truncates: 3 dp at density 1.5 gives 4.5 and returns 4.
        return (int) displayDensity;
    }

    private static void validateDimension(Context context, float value, String name) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        if (value < 0) {
            // A null name falls back to "dimension" in the message.
            if (name == null) { name = "dimension"; }
            throw new IllegalArgumentException(name + " cannot be less than zero");
        }
    }

}
