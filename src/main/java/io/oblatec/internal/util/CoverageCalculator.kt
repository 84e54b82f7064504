package io.oblatec.internal.util

import android.graphics.Rect
import android.view.View

internal object CoverageCalculator {
    /**
     * Percentage (0..100) of the view's on-screen area that the shown root view lies over. A root
     * or view that is not shown covers nothing.
     */
    fun getCoveragePercentage(view: View, root: View): Float {
        if (!root.isShown || !view.isShown) return 0f
        val viewRect = screenRect(view)
        val viewArea = viewRect.width().toLong() * viewRect.height()
        if (viewArea <= 0L) return 0f
        val covered = Rect()
        if (!covered.setIntersect(viewRect, screenRect(root))) return 0f
        return covered.width().toLong() * covered.height() * 100f / viewArea
    }

    private fun screenRect(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}
