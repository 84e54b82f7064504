/*
 * Shows a floating PopupWindow holding an image and a skip button, plus a countdown that closes it
 * on its own. Tapping the image calls setMinimRewardVolumeLevel on the AudioAd, closes the popup
 * and may resume playback. Tapping the skip button closes it and ends the ad view with an error.
 * The timer counts only while the popup is shown, not suspended and the SDK is not paused.
 * buildView must run before show, suspendPopup and resumePopup go in pairs, and release ends the
 * timer and its coroutines.
 */
package io.oblatec.internal.lowvolume

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow

import androidx.annotation.VisibleForTesting
import androidx.core.view.ViewCompat

import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.error.SdkError
import io.oblatec.internal.network.ImageController
import io.oblatec.internal.util.CountdownTimer
import io.oblatec.internal.util.DisplayUtils
import io.oblatec.internal.util.PositionUtils
import io.oblatec.internal.util.ViewUtils
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.AudioAd
import io.oblatec.sdk.OblatecSDK
import io.oblatec.sdk.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

internal class LowVolumePopup(
    val imageController: ImageController,
    private val configManager: ConfigManager
) {
    // No-op by default, so no null checks are needed when notifying.
    internal var dismissed: (AdUnit.CloseReason) -> Unit = {}

    /**
     * Replaced in buildView with a call that dismisses with VolumeChanged.
     */
    var onClose: () -> Unit = {}
    /**
     * Stays null until buildView inflates it; show toggles its visibility on each call.
     */
    internal var skipBtn: View? = null

    @VisibleForTesting
    internal val _isShowed = MutableStateFlow(false)

    @VisibleForTesting
    internal val _isSuspended = MutableStateFlow(false) // true while the popup is suspended.

    /**
     * Emits true when any of the three conditions holds. For example, with the SDK running, the
     * popup shown and _isSuspended true, the result is (false || false) || true = true, so the
     * timer holds.
     */
    @VisibleForTesting
    internal val countdownTimerIsPausedFlow: Flow<Boolean> = combine(
        // Here we handle 3 cases that might cause the timer to be in "paused" state
        combine(
            OblatecSDK.isPausedFlow, // case 1 - the SDK is paused.
            _isShowed // case 2 - the pop up isn't currently shown.
        ) {
            isPaused, isPopupShown ->
            isPaused || !isPopupShown
        },
        _isSuspended // case 3 - the pop up is suspended.
    ) { isAnyPaused, isSuspended ->
        isAnyPaused || isSuspended
    }

    /**
     * SupervisorJob keeps a failed child from cancelling its siblings; release cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER)

    internal var popUp: PopupWindow? = null

    /**
     * The duration comes from the global config. On expiry, dismiss is launched on the main-thread
     * dispatcher because it touches the PopupWindow.
     */
    private val countdownTimer = CountdownTimer(
        durationMs = configManager.globalConfig.rewardPopupTimeoutMs,
        isPausedFlow = countdownTimerIsPausedFlow,
        coroutineScope = scope
    ) {
        scope.launch(OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER) {
            dismiss(AdUnit.CloseReason.RewardedPopupTimeout)
        }
    }

    /**
     * -1 means no suspendPopup has run yet; resumePopup restores visibility only if this holds
     * VISIBLE.
     */
    private var pausedVisibility = -1

    /**
     * Builds PopUp with icon and set on click function
     */
    @Suppress("LongMethod")
    fun buildView(
        adView: AdMarkConfig<*>,
        audioAd: AudioAd
    ) {
        val pop = FrameLayout(adView.context)
        pop.background = ColorDrawable(Color.TRANSPARENT)
        pop.systemUiVisibility = adView.placementData.windowFlags
        pop.visibility = View.VISIBLE
        val btmLayoutId = if (adView.rewardedData.popupType ==
            AdUnit.PopUpType.IconPopUp
        ) {
            R.layout.skip_reward_btn_icon
        } else {
            R.layout.skip_reward_btn_banner
        }
        // Inflated with no parent, so its layout params come from the addView call that adds it to
        // the frame.
        skipBtn = LayoutInflater.from(adView.context).inflate(btmLayoutId, null, false)
        // Btn not visible on start play state
        skipBtn!!.visibility = View.GONE

        // Skipping notifies listeners with UserCancel first, then ends the ad view with an error.
        skipBtn!!.setDebounceClickListener {
            dismiss(AdUnit.CloseReason.UserCancel)
            adView.finishWithError(
                SdkError(8012)
            )
        }
        val iv = ImageView(adView.context)

        // This size from the ImageView's minimums is kept only when popupType is neither the
        // banner nor the icon type.
        var width = DisplayUtils.densityPixelsToPixels(
            density = adView.densityPixelsToPixelScale,
            dp = iv.minimumWidth
        )
        var height = DisplayUtils.densityPixelsToPixels(
            density = adView.densityPixelsToPixelScale,
            dp = iv.minimumHeight
        )

        if (adView.rewardedData.popupType == AdUnit.PopUpType.BannerPopUp) {
            imageController.showImage(
                configManager.globalConfig.rewardEndlevelPopup,
                iv, R.drawable.endlevel_popup,
                audioAd.viewModel.lifecycleOwner,
                adView.rewardedData.popupType
            )
            // The banner is 320x50 dp. Its stored offsets are zeroed, so if isPositionSet is true
            // it sits at the computed position with no shift.
            width = DisplayUtils.densityPixelsToPixels(
                density = adView.densityPixelsToPixelScale,
                dp = 320
            )
            height = DisplayUtils.densityPixelsToPixels(
                density = adView.densityPixelsToPixelScale,
                dp = 50
            )
            adView.rewardedData.xOffset = 0
            adView.rewardedData.yOffset = 0
        } else if (adView.rewardedData.popupType == AdUnit.PopUpType.IconPopUp) {
            imageController.showImage(
                imageUrl = configManager.globalConfig.rewardInlevelPopup,
                imageView = iv,
                placeholderResource = R.drawable.icon_popup_bckg,
                lifecycleOwner = audioAd.viewModel.lifecycleOwner,
                popUpType = adView.rewardedData.popupType
            )
            // The icon popup is a 120x120 dp square.
            width = DisplayUtils.densityPixelsToPixels(
                density = adView.densityPixelsToPixelScale,
                dp = 120
            )

            height = DisplayUtils.densityPixelsToPixels(
                density = adView.densityPixelsToPixelScale,
                dp = 120
            )
        }

        onClose = { this.dismiss(AdUnit.CloseReason.VolumeChanged) }

        // Main icon layout
        iv.setDebounceClickListener {
            audioAd.setMinimRewardVolumeLevel()
            dismiss(AdUnit.CloseReason.VolumeChanged)
            if (!audioAd.checkIsCovered()) {
                if (audioAd.resumePlayer()) {
                    adView.resume()
                }
            }
            adView.visibility = View.VISIBLE
        }
        pop.addView(iv)
        // The skip button is pinned to the right. For the banner it fills the frame's height (50
        // dp); for the icon it wraps its content.
        val lpf = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            if (adView.rewardedData.popupType == AdUnit.PopUpType.BannerPopUp)
                ViewGroup.LayoutParams.MATCH_PARENT
            else ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.RIGHT
        )
        pop.addView(skipBtn, lpf)

        popUp = PopupWindow(pop, width, height)
        popUp?.contentView?.systemUiVisibility = adView.placementData.windowFlags
        // The sub-panel window type attaches the popup to the window of the anchor passed to show.
        DisplayUtils.setPopUpWindowLayoutType(this.popUp, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL)
        popUp?.isTouchable = true
    }


    /**
     * Dismiss popup
     */
    fun dismiss(closeReason: AdUnit.CloseReason) {
        // isShowing returns Boolean?, so a popup that was never built counts as not showing. The
        // listener is told only while the popup is on screen, so repeated calls notify once.
        if (isShowing() == true) {
            // notify about dismiss
            dismissed(closeReason)
        }
        _isShowed.value = false
        popUp?.dismiss()
    }

    /**
     * Null until buildView has created the window.
     */
    fun isShowing(): Boolean? = popUp?.isShowing

    /**
     * The timer is cancelled before its scope, so no expiry callback can launch a dismiss
     * afterwards.
     */
    fun release() {
        countdownTimer.cancel()
        scope.cancel()
    }

    fun resumePopup() {
        if (pausedVisibility == View.VISIBLE) popUp?.contentView?.visibility = View.VISIBLE
        _isSuspended.value = false
    }

    /**
     * The popup's size, falling back to the ad view's, is placed inside the root view's bounds by
     * adPosition, the offsets and the window insets, then shown at that absolute x and y.
     */
    fun show(hideSkipBtn: Boolean, adView: AdMarkConfig<*>, rootView: View, adPosition: AdPosition) {
        skipBtn?.visibility = if (hideSkipBtn) View.GONE else View.VISIBLE

        val popupWidth = popUp?.width ?: adView.width
        val popupHeight = popUp?.height ?: adView.height
        val (x, y) = PositionUtils.positionByAdPosition(
            rootView.width,
            rootView.height,
            popupWidth,
            popupHeight,
            adPosition,
            getXPopupOffset(adView, rootView.context),
            getYPopupOffset(adView, rootView.context),
            ViewCompat.getRootWindowInsets(rootView)
        )
        popUp?.showAtLocation(rootView, Gravity.NO_GRAVITY, x, y)
        _isShowed.value = true
    }

    /**
     * Saves the current visibility, or GONE if nothing is built, so resumePopup only unhides a
     * popup that was visible. It also marks the popup suspended, which pauses the timer.
     */
    fun suspendPopup() {
        pausedVisibility = popUp?.contentView?.visibility ?: View.GONE
        popUp?.contentView?.visibility = View.GONE
        _isSuspended.value = true
    }

    /**
     * Takes the dp offset from rewardedData when its position is set, otherwise from
     * placementData, and converts it to pixels. For example, a 10 dp offset on a 2x screen gives
     * 20 px.
     */
    internal fun getXPopupOffset(adView: AdMarkConfig<*>, context: Context): Int {
        val xOffset = adView.rewardedData.run {
            if (isPositionSet) xOffset else adView.placementData.x
        }
        return ViewUtils.dpToPx(xOffset, context)
    }

    internal fun getYPopupOffset(adView: AdMarkConfig<*>, context: Context): Int {
        val yOffset = adView.rewardedData.run {
            if (isPositionSet) yOffset else adView.placementData.y
        }
        return ViewUtils.dpToPx(yOffset, context)
    }
}
