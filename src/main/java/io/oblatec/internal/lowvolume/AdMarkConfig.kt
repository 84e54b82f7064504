package io.oblatec.internal.lowvolume

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import io.oblatec.internal.error.SdkError
import io.oblatec.internal.network.ImageController
import io.oblatec.internal.util.CloseReasonMapper
import io.oblatec.internal.util.DisplayUtils
import io.oblatec.internal.util.distinctUntilChanged
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.AudioAd

/**
 * How a shown audio ad is placed and painted, taken from the unit's setters when it is shown.
 * x and y are dp offsets from the edge of position; actionButtonPosition is null for banners.
 */
internal data class PlacementData<T : AdPosition>(
    val position: T,
    val x: Int,
    val y: Int,
    val widthDp: Int,
    val heightDp: Int,
    val windowFlags: Int,
    val actionButtonPosition: AdUnit.ActionButtonPosition?,
    val isClosable: Boolean,
    val progressBarColor: Int,
    val audioOnlyBackgroundColor: Int,
    val audioOnlyAnimationColor: Int
)

/**
 * Where the low-volume popup of a rewarded ad goes; offsets (dp) count only when isPositionSet.
 */
internal data class RewardedData(
    val popupType: AdUnit.PopUpType,
    val position: AdPosition,
    var xOffset: Int,
    var yOffset: Int,
    val isPositionSet: Boolean
)

/**
 * The view of a shown audio ad: the companion image (or, without one, the audio-only background
 * with a pulsing dot), the playback progress, a close button on non-rewarded ads and, on icons,
 * the action button that opens the click-through.
 */
internal class AdMarkConfig<T : AdPosition>(
    private val audioAd: AudioAd,
    val placementData: PlacementData<T>,
    val rewardedData: RewardedData,
    imageController: ImageController
) : FrameLayout(audioAd.activity) {
    val densityPixelsToPixelScale: Float = DisplayUtils.getDeviceDensityPixelScale(context)
    private var animator: ObjectAnimator? = null

    init {
        val imageView = ImageView(context)
        addView(imageView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val imageUrl = audioAd.adInfo.imageUrl
        if (imageUrl.isNullOrEmpty()) {
            setBackgroundColor(placementData.audioOnlyBackgroundColor)
            val dot = View(context).apply { setBackgroundColor(placementData.audioOnlyAnimationColor) }
            addView(dot, LayoutParams(dp(12), dp(12), Gravity.CENTER))
            animator = ObjectAnimator.ofPropertyValuesHolder(
                dot,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 2f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 2f)
            ).apply {
                duration = PULSE_MS
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
            }
        } else {
            imageController.showImage(imageUrl, imageView, null, audioAd.viewModel.lifecycleOwner, null)
        }

        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = AudioAd.PROGRESS_MAX
            progressTintList = ColorStateList.valueOf(placementData.progressBarColor)
        }
        addView(progressBar, LayoutParams(MATCH_PARENT, dp(4), Gravity.BOTTOM))
        audioAd.viewModel.progress.distinctUntilChanged()
            .observe(audioAd.viewModel.lifecycleOwner) { progressBar.progress = it }

        val actionButtonPosition = placementData.actionButtonPosition
        if (actionButtonPosition != null) {
            val actionButton = smallButton("i")
            addView(actionButton, LayoutParams(dp(20), dp(20), actionButtonPosition.gravity))
            actionButton.setDebounceClickListener { audioAd.openClickThrough() }
        } else {
            setDebounceClickListener { audioAd.openClickThrough() }
        }
        if (placementData.isClosable) {
            val closeButton = smallButton("X")
            // Top left, unless the action button is there.
            val side = if (actionButtonPosition == AdUnit.ActionButtonPosition.TopLeft) Gravity.RIGHT else Gravity.LEFT
            addView(closeButton, LayoutParams(dp(20), dp(20), Gravity.TOP or side))
            closeButton.setDebounceClickListener { finishWithError(SdkError(8012)) }
        }
    }

    /** Ends the ad with the close reason the error maps to. */
    fun finishWithError(error: SdkError) = audioAd.close(CloseReasonMapper.map(error))

    /** Shows the view playing. */
    fun resume() {
        visibility = View.VISIBLE
        animator?.run { if (isStarted) resume() else start() }
    }

    fun pause() {
        animator?.pause()
    }

    fun stop() {
        animator?.cancel()
    }

    private fun smallButton(label: String) = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.argb(AD_MARK_TRANSPARENCY, 0, 0, 0))
    }

    private fun dp(dp: Int) = DisplayUtils.densityPixelsToPixels(densityPixelsToPixelScale, dp)

    companion object {
        /** Alpha (0..255) of the dark backgrounds laid over an ad: the "AD" mark and buttons. */
        const val AD_MARK_TRANSPARENCY = 153
        private const val PULSE_MS = 600L
    }
}
