package io.oblatec.internal.display

import android.graphics.Rect
import android.view.View

/**
 * Helps to know the visible percentage of a view
 *
 */

internal interface ViewVisibility {

    /**
     * Gets the visible percentage of a view
     *
     * @param view View to check
     * @return percentage represented as ratio of [0.0, 1.0]
     */
    fun visibleRatio(view: View): Float

    class RectViewVisibility : ViewVisibility {

        private val visibleRect = Rect()

        override fun visibleRatio(view: View): Float {
            // A hidden view, or one with zero width or height, counts as 0, so the division below
            // never divides by zero.
            if (!view.isShown) return 0f

            val totalArea = view.width * view.height
            if (totalArea == 0) return 0f

            val visibleArea = if (view.getGlobalVisibleRect(visibleRect)) {
                visibleRect.width() * visibleRect.height()
            } else {
                0
            }
            // Example: a 100x200 view with a 100x50 visible rect gives 5000 / 20000 = 0.25; values
            // outside [0, 1] are clamped.
            return (visibleArea.toFloat() / totalArea).coerceIn(0f, 1f)
        }
    }
}
