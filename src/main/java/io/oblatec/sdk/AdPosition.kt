/*
 * Places an audio ad or its rewarded popup as Gravity flags. Banners go top or bottom, centered
 * horizontally. Icons take any of nine cells of a three-by-three grid. Both enums share one
 * interface, so callers can hold either kind as one type.
 */
package io.oblatec.sdk

import android.view.Gravity

/**
 * Where an audio ad (or its rewarded popup) sits on the screen; gravity is a Gravity value.
 */
sealed interface AdPosition {
    val gravity: Int

    enum class BannerPosition(override val gravity: Int) : AdPosition {
        TopCenter(Gravity.TOP or Gravity.CENTER_HORIZONTAL),
        BottomCenter(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
    }

    enum class IconPosition(override val gravity: Int) : AdPosition {
        TopLeft(Gravity.TOP or Gravity.LEFT),
        TopCenter(Gravity.TOP or Gravity.CENTER_HORIZONTAL),
        TopRight(Gravity.TOP or Gravity.RIGHT),
        CenterLeft(Gravity.CENTER_VERTICAL or Gravity.LEFT),
        /**
         * Gravity.CENTER centers on both axes at once.
         */
        Centered(Gravity.CENTER),
        CenterRight(Gravity.CENTER_VERTICAL or Gravity.RIGHT),
        BottomLeft(Gravity.BOTTOM or Gravity.LEFT),
        BottomCenter(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
        BottomRight(Gravity.BOTTOM or Gravity.RIGHT)
    }
}
