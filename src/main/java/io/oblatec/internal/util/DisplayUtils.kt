/*
 * Display helpers: reading the screen density, converting dp to pixels rounded to the nearest
 * pixel, and setting a popup's window type, which is skipped for a null popup.
 */
package io.oblatec.internal.util

import android.content.Context
import android.widget.PopupWindow
import kotlin.math.roundToInt

internal object DisplayUtils {
    fun getDeviceDensityPixelScale(context: Context): Float = context.resources.displayMetrics.density

    // For example, 50 dp at density 2.625 gives 131 px.
    fun densityPixelsToPixels(density: Float, dp: Int): Int = (dp * density).roundToInt()

    fun setPopUpWindowLayoutType(popupWindow: PopupWindow?, type: Int) {
        popupWindow?.windowLayoutType = type
    }
}
