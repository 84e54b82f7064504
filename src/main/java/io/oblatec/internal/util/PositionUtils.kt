package io.oblatec.internal.util

import android.view.Gravity
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import io.oblatec.sdk.AdPosition

internal object PositionUtils {
    /**
     * Top-left corner (x, y) of a width x height view placed at adPosition inside the root, kept
     * clear of the system bars. Offsets push away from the edge the view is placed at; on a
     * centred axis they move right/down.
     */
    fun positionByAdPosition(
        rootWidth: Int,
        rootHeight: Int,
        width: Int,
        height: Int,
        adPosition: AdPosition,
        xOffset: Int,
        yOffset: Int,
        insets: WindowInsetsCompat?
    ): Pair<Int, Int> {
        val bars = insets?.getInsets(WindowInsetsCompat.Type.systemBars()) ?: Insets.NONE
        val x = when (adPosition.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.LEFT -> bars.left + xOffset
            Gravity.RIGHT -> rootWidth - bars.right - width - xOffset
            else -> (rootWidth - width) / 2 + xOffset
        }
        val y = when (adPosition.gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP -> bars.top + yOffset
            Gravity.BOTTOM -> rootHeight - bars.bottom - height - yOffset
            else -> (rootHeight - height) / 2 + yOffset
        }
        return x to y
    }
}
