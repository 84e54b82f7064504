/*
 * Builds a tiny "AD" label: white bold text on a partly transparent black background with rounded
 * left corners. Everything is set once in the constructor, and the class keeps no other state.
 */
package io.oblatec.internal.admark

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import io.oblatec.internal.lowvolume.AdMarkConfig
import io.oblatec.internal.util.DisplayUtils

internal class AdMarkView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : TextView(context, attrs, defStyleAttr) {
        // Lazy, but the init block reads it first, so it is computed during construction.
        private val densityPixelsToPixelScale: Float by lazy { DisplayUtils.getDeviceDensityPixelScale(context) }

        init {
            val cornerRadiusPixels =
                DisplayUtils.densityPixelsToPixels(
                    densityPixelsToPixelScale,
                    CORNER_RADIUS_DP,
                ).toFloat()
            val background =
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.BLACK)
                    alpha = AdMarkConfig.AD_MARK_TRANSPARENCY
                    // The eight values are x/y radius pairs for top-left, top-right, bottom-right
                    // and bottom-left. Only the two left corners are rounded, and the right edge
                    // stays square.
                    cornerRadii =
                        floatArrayOf(
                            cornerRadiusPixels,
                            cornerRadiusPixels,
                            0f,
                            0f,
                            0f,
                            0f,
                            cornerRadiusPixels,
                            cornerRadiusPixels,
                        )
                }
            // The size is in dip, not sp, so the label does not grow with the user's font scale
            // setting.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, AD_MARK_TEXT_SIZE_DP.toFloat())
            text = AD_TEXT
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setBackground(background)
            // This is added on top of the bold typeface and strokes the glyphs heavier, which
            // matters at a 6 dip text size.
            paint.isFakeBoldText = true
            // Letter spacing is measured in ems, so 0.05 adds one twentieth of the text size
            // between letters.
            letterSpacing = LETTER_SPACING
        }

        companion object {
            private const val CORNER_RADIUS_DP = 2
            private const val AD_TEXT = "AD"
            private const val AD_MARK_TEXT_SIZE_DP = 6
            private const val LETTER_SPACING = 0.05f
        }
    }
