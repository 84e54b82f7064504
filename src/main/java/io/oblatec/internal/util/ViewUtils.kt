/*
 * Converts a length in dp to whole pixels, using the display density that DisplayUtils gets for
 * the context.
 */
package io.oblatec.internal.util

import android.content.Context

internal object ViewUtils {
    fun dpToPx(dp: Int, context: Context): Int =
        DisplayUtils.densityPixelsToPixels(DisplayUtils.getDeviceDensityPixelScale(context), dp)
}
