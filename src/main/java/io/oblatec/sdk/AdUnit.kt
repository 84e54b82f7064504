/*
 * Keeps one audio ad ready for a placement and plays it over its activity's window. Construction
 * calls loadAd, which checks every 500 ms whether the SDK is initialized, then asks for a bid and
 * builds an AudioAd from it. A failed load retries after 30 s, and a loaded ad expires 30 minutes
 * after loading. showAd moves the ad from loadedAd to shownAd and passes it the layout and popup
 * settings gathered by the setters. The ad reports back through onAdStarted and onAdClosed, and
 * each close starts the next load.
 */
package io.oblatec.sdk

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import io.oblatec.internal.bidding.GenerateBidRequestUseCase
import io.oblatec.internal.bidding.MakeBidRequestUseCase
import io.oblatec.internal.config.PlacementConfigs
import io.oblatec.internal.core.AppComponent
import io.oblatec.internal.error.AdType
import io.oblatec.internal.error.SdkError
import io.oblatec.internal.initialization.SdkInitializationState
import io.oblatec.internal.logging.AppLogger
import io.oblatec.internal.lowvolume.PlacementData
import io.oblatec.internal.lowvolume.RewardedData
import io.oblatec.internal.network.ImageController
import io.oblatec.internal.result.Success
import io.oblatec.internal.util.PlacementTypeMapper
import io.oblatec.sdk.advertisement.data.AdInfo
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.sdk.domain.PlacementId
import io.oblatec.sdk.network.ConnectionState
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One audio placement (banner or icon, plain or rewarded) of one activity. Once the SDK is
 * initialized it loads an ad and keeps one ready; showAd plays it over the activity where the
 * setters put it, and after each ad it loads the next. Runs on the main thread.
 */
class AdUnit internal constructor(activity: Activity, private val adType: AdType, private val placementID: String) {

    /**
     * requestAd picks REWARDED or STANDARD from isRewarded as the bid request's ad type.
     */
    enum class RequestType { STANDARD, REWARDED }

    enum class PlacementType { AudioBannerAd, RewardedAudioBannerAd, AudioIconAd, RewardedAudioIconAd, DisplayBannerAd }

    /** Why a shown ad ended (or, for VolumeChanged, why the low-volume popup went away). */
    enum class CloseReason {
        AdCompleted, AdRemovedByDev, AdExpired, UserClose, UserCancel, RewardedPopupTimeout, VolumeChanged, Other
    }

    /** Corner of an audio icon holding the button that opens the ad's click-through. */
    enum class ActionButtonPosition(internal val gravity: Int) {
        TopLeft(Gravity.TOP or Gravity.LEFT),
        TopRight(Gravity.TOP or Gravity.RIGHT),
        BottomLeft(Gravity.BOTTOM or Gravity.LEFT),
        BottomRight(Gravity.BOTTOM or Gravity.RIGHT)
    }

    /**
     * Chooses the popup form for a rewarded ad; rewardedData reads the matching position fields
     * for it.
     */
    enum class PopUpType { IconPopUp, BannerPopUp }

    /**
     * A weak reference lets the activity be collected; once it is cleared, loadAd and showAd do
     * nothing.
     */
    internal val activityRef = WeakReference(activity)

    /** The removal started by the last removeAd; destroyAdUnit waits for it. */
    internal var removeAdJob: Job? = null
        private set

    /**
     * Both flags follow from the fixed adType; for example, RewardedAudioIconAd sets both of them.
     */
    private val isIcon = adType == AdType.AudioIconAd || adType == AdType.RewardedAudioIconAd
    private val isRewarded = adType == AdType.RewardedAudioBannerAd || adType == AdType.RewardedAudioIconAd

    // The server knows base placements; "abc*2" loads for "abc".
    private val basePlacementId = placementID.substringBefore('*')
    /**
     * Runs on the SDK's main-thread dispatcher. With SupervisorJob, one failed child (a load or a
     * track) does not cancel the others. release cancels the whole scope.
     */
    private val scope = CoroutineScope(OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER + SupervisorJob())
    /**
     * Main-looper handler for the delayed load retries and the expiry timer; release removes both
     * runnables.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val loadRunnable = Runnable { loadAd() }
    /**
     * Expires the ready ad if there is one, otherwise the shown one. AudioAd.expire ignores an ad
     * that has already started playing.
     */
    private val expireRunnable = Runnable { loadedAd?.expire() ?: shownAd?.expire() }
    /**
     * Created on the first load and reused by every later AudioAd of this unit.
     */
    private var imageController: ImageController? = null

    private var listener: AdListener? = null
    private var customTag: String? = null
    private var loadJob: Job? = null
    private var loadedAd: AudioAd? = null
    private var shownAd: AudioAd? = null
    /**
     * Set by flagForDestruction or release; once set, no new loads or shows happen.
     */
    private var isFlaggedForDestruction = false

    private var bannerPosition = AdPosition.BannerPosition.BottomCenter
    private var iconPosition = AdPosition.IconPosition.TopLeft
    private var iconX = 0
    private var iconY = 0
    /**
     * Used as both the width and the height of an icon, in dp.
     */
    private var iconSizeDp = DEFAULT_ICON_SIZE_DP
    private var actionButtonPosition = ActionButtonPosition.BottomRight
    private var progressBarColor = Color.WHITE
    private var audioOnlyBackgroundColor = Color.BLACK
    private var audioOnlyAnimationColor = Color.WHITE
    private var popUpType = if (isIcon) PopUpType.IconPopUp else PopUpType.BannerPopUp
    /**
     * Null until the matching setter runs; rewardedData then falls back to the ad's own position.
     */
    private var rewardedBannerPosition: AdPosition.BannerPosition? = null
    private var rewardedIconPosition: AdPosition.IconPosition? = null
    private var rewardedIconX = 0
    private var rewardedIconY = 0

    init {
        loadAd()
    }

    internal fun isAdAvailable(): Boolean = loadedAd != null

    /**
     * True only once the ready ad's player has finished preparing.
     */
    internal fun isAdCached(): Boolean = loadedAd?.isCached == true

    /** Shown and not closed yet, whether it is playing, paused or waiting behind the popup. */
    internal fun isPlaying(): Boolean = shownAd != null

    /**
     * True from the first playback start, which is the impression, onward.
     */
    internal fun isStartedPlaying(): Boolean = shownAd?.isStarted == true

    internal fun showAd() {
        val ad = loadedAd
        val activity = activityRef.get()
        // showAd refuses when nothing is loaded, when the activity is gone, when another ad is
        // still shown, or when destruction is under way.
        if (ad == null || activity == null || shownAd != null || isFlaggedForDestruction) {
            AppLogger.w("showAd failed, no ad available for $placementID.")
            return
        }
        // The ad leaves loadedAd before it shows, so the unit reports no ad available while this
        // one plays. Listeners hear of the change at once.
        loadedAd = null
        shownAd = ad
        listener?.onAvailabilityChanged(false)
        AppLogger.i("Showing ad for $placementID.")
        // The ad view goes onto the window's decor view, so it sits over the whole activity. The
        // window's system UI flags go along in the placement data.
        val root = activity.window.decorView as ViewGroup
        ad.show(root, placementData(root.systemUiVisibility), rewardedData())
    }

    /** Removes the shown ad (AdRemovedByDev); the returned job ends once it is gone. */
    internal fun removeAd(): Job? {
        val ad = shownAd
        if (ad == null) {
            AppLogger.w("removeAd failed, no ad is shown for $placementID.")
            return null
        }
        // The close runs as a coroutine in the unit's scope. Its job is kept in removeAdJob so
        // that destruction can wait for it. A later call replaces the stored job.
        return scope.launch { ad.close(CloseReason.AdRemovedByDev) }.also { removeAdJob = it }
    }

    internal fun suspendAd() {
        // AudioAd.suspend returns Unit, so the warning is logged only when no ad is shown.
        shownAd?.suspend() ?: AppLogger.w("suspendAd: no ad is shown for $placementID.")
    }

    internal fun resumeAd() {
        // AudioAd.resume restarts playback only if playback was wanted before the suspend.
        shownAd?.resume() ?: AppLogger.w("resumeAd: no ad is shown for $placementID.")
    }

    /** No more loads or shows: destroyAdUnit is under way. */
    internal fun flagForDestruction() {
        // Unlike release, this keeps the current ads and their callbacks.
        isFlaggedForDestruction = true
    }

    /** Drops everything without callbacks. */
    internal fun release() {
        isFlaggedForDestruction = true
        handler.removeCallbacks(loadRunnable)
        handler.removeCallbacks(expireRunnable)
        // Cancelling the scope stops any load or tracking call in progress. Any later launch in it
        // starts already cancelled.
        scope.cancel()
        // AudioAd.release ends each ad without calling onClose, so listeners hear nothing.
        loadedAd?.release()
        shownAd?.release()
        loadedAd = null
        shownAd = null
    }

    internal fun setAudioAdListener(listener: AdListener?) {
        this.listener = listener
    }

    internal fun setCustomTag(tag: String) {
        customTag = tag
    }

    internal fun setAudioOnlyAnimationColor(hexColor: String) {
        // A string that Color.parseColor rejects is logged and the earlier color is kept. For
        // example, "#FF0000" sets red, while "#GG0000" changes nothing.
        parseColor(hexColor)?.let { audioOnlyAnimationColor = it }
    }

    internal fun setAudioOnlyBackgroundColor(hexColor: String) {
        parseColor(hexColor)?.let { audioOnlyBackgroundColor = it }
    }

    internal fun setProgressBarColor(hexColor: String) {
        parseColor(hexColor)?.let { progressBarColor = it }
    }

    internal fun setBannerPosition(position: AdPosition.BannerPosition) {
        bannerPosition = position
    }

    /**
     * x and y are dp offsets from the chosen position; they become pixels when the ad view is
     * placed.
     */
    internal fun setIconPosition(position: AdPosition.IconPosition, x: Int, y: Int) {
        iconPosition = position
        iconX = x
        iconY = y
    }

    /**
     * The size is in dp and is used for both the width and the height.
     */
    internal fun setIconSize(size: Int) {
        iconSizeDp = size
    }

    internal fun setIconActionButtonPosition(position: ActionButtonPosition) {
        actionButtonPosition = position
    }

    internal fun setRewardedPopUpType(type: PopUpType) {
        popUpType = type
    }

    /**
     * Positions the low-volume popup of a rewarded banner-style popup; without it, the popup takes
     * the ad's own position.
     */
    internal fun setRewardedPopupBannerPosition(position: AdPosition.BannerPosition) {
        rewardedBannerPosition = position
    }

    /**
     * Same as the banner variant, for icon popups, with dp offsets from the chosen position.
     */
    internal fun setRewardedPopupIconPosition(position: AdPosition.IconPosition, x: Int, y: Int) {
        rewardedIconPosition = position
        rewardedIconX = x
        rewardedIconY = y
    }

    /**
     * Sends the event with the current ad's tracking payload.
     */
    internal fun trackAdShowBlocked() = track("ad_show_blocked")

    internal fun trackRewardedOffer() = track("rewarded_offer")

    // An ad exists only once the SDK is initialized.
    private fun track(event: String) {
        // Prefers the shown ad, so an event sent during playback carries that ad's payload.
        val ad = shownAd ?: loadedAd
        if (ad == null) {
            AppLogger.w("Tracking $event failed, no ad for $placementID.")
            return
        }
        val trackingService = OblatecSDK.oblatecSDKCore.appComponent.trackingService
        // The send runs in the unit's scope, so release cancels a pending one.
        scope.launch { trackingService.track(event, ad.adInfo.trackingEventPayload) }
    }

    private fun loadAd() {
        // Only one load runs at a time, and at most one ad waits ready; a flagged unit never loads
        // again.
        if (isFlaggedForDestruction || loadJob?.isActive == true || loadedAd != null) return
        // With the activity gone, loading stops for good, because nothing posts loadRunnable
        // again.
        val activity = activityRef.get() ?: return
        if (!SdkInitializationState.isInitialized) {
            // Checks again in 500 ms. A failed initialization leaves the flag false, so the checks
            // go on until a later initialize succeeds.
            handler.postDelayed(loadRunnable, INIT_CHECK_MS)
            return
        }
        val app = OblatecSDK.oblatecSDKCore.appComponent
        loadJob = scope.launch {
            val adInfo = requestAd(app, activity)
            val ad = adInfo?.let {
                try {
                    // Creating the AudioAd starts preparing its player. Audio that cannot be set
                    // as the data source throws here and counts as no ad.
                    AudioAd(
                        activity, it, isRewarded, app.configManager, imageController(app),
                        onStart = ::onAdStarted,
                        onClick = { listener?.onClick() },
                        onClose = ::onAdClosed
                    )
                } catch (e: Exception) {
                    AppLogger.e("Audio of $placementID cannot be played", e)
                    null
                }
            }
            if (ad == null) {
                // No bid or an unplayable ad: the unit tries again in 30 s.
                handler.postDelayed(loadRunnable, RETRY_DELAY_MS)
                return@launch
            }
            loadedAd = ad
            // The ad's 30 minutes run from loading, whether it is shown or not. onAdClosed clears
            // the timer.
            handler.postDelayed(expireRunnable, AD_TTL_MS)
            AppLogger.i("Ad loaded for $placementID.")
            listener?.onAvailabilityChanged(true)
        }
    }

    /** One bid for this placement; null when the server has no ad. */
    private suspend fun requestAd(app: AppComponent, activity: Activity): AdInfo? {
        // The window size and density of the activity's display go into the bid request.
        val metrics = activity.resources.displayMetrics
        val params = GenerateBidRequestUseCase.GenerateBidRequestParams(
            adType = if (isRewarded) RequestType.REWARDED else RequestType.STANDARD,
            requestId = UUID.randomUUID().toString(),
            placementId = PlacementId(basePlacementId),
            auctionTimeoutInMs = 0,
            auctionFloor = 0,
            currentConnectionState = ConnectionState.CONNECTED,
            latitude = 0.0,
            longitude = 0.0,
            windowWidthInPx = metrics.widthPixels,
            windowHeightInPx = metrics.heightPixels,
            density = metrics.density,
            mediationName = null,
            mediationVersion = null,
            adapterVersion = null
        )
        // Any failure to build the request counts as no ad.
        val bidRequest = app.generateBidRequestUseCase(params) as? Success ?: return null
        val bid = app.makeBidRequestUseCase(
            MakeBidRequestUseCase.MakeBidRequestParams(bidRequest.value, PlacementId(basePlacementId), 0)
        )
        if (bid !is Success) {
            AppLogger.w("No ad for $placementID: $bid")
            return null
        }
        (app.placementConfigParser.parse(bid.value.headers) as? Success)?.let {
            // The placement config parsed from the response headers is stored under the base id,
            // where onAdStarted reads its transactionId. A parse failure keeps any earlier config.
            PlacementConfigs.addPlacementConfig(PlacementId(basePlacementId), it.value)
        }
        // A VAST without an audio URL counts as no ad.
        return AdInfo(bid.value.vast).takeIf { it.audioUrl.isNotEmpty() }
    }

    private fun onAdStarted() {
        // Reports the impression only for the shown ad.
        val ad = shownAd ?: return
        val app = OblatecSDK.oblatecSDKCore.appComponent
        val pricing = ad.adInfo.pricing
        // The revenue field is pricing divided by 1000, sent next to the raw pricing; for example,
        // pricing 2500 gives 2.5.
        listener?.onImpression(
            ImpressionData(
                PlacementTypeMapper.map(adType),
                basePlacementId,
                app.sessionManager.getSessionID(),
                app.personalInfoManager.getCountry(),
                PlacementConfigs.getPlacementConfig(PlacementId(basePlacementId)).transactionId,
                pricing / 1000.0,
                pricing,
                customTag
            )
        )
    }

    private fun onAdClosed(reason: CloseReason) {
        // An expired ready ad closes while loadedAd still holds it, so its isClosed flag tells the
        // two cases apart.
        if (loadedAd?.isClosed == true) {
            // Expired before it was shown.
            loadedAd = null
            listener?.onAvailabilityChanged(false)
        } else {
            shownAd = null
            // onReward comes before onClose, and only for a rewarded ad that played to its end.
            if (isRewarded && reason == CloseReason.AdCompleted) listener?.onReward()
            listener?.onClose(reason)
        }
        // The expiry timer belonged to the ad that just ended; loadAd starts a new one for the
        // next ad.
        handler.removeCallbacks(expireRunnable)
        loadAd()
    }

    private fun imageController(app: AppComponent) =
        imageController ?: ImageController(app.networkManager.okHttpClient).also { imageController = it }

    /**
     * Icons pass their position, offsets and square size, plus the action button. Banners pass
     * their position with zero offsets, 320 by 50 dp, and no button. The flag passed is true for
     * ads that are not rewarded.
     */
    private fun placementData(windowFlags: Int): PlacementData<*> = if (isIcon) {
        PlacementData(
            iconPosition, iconX, iconY, iconSizeDp, iconSizeDp, windowFlags, actionButtonPosition,
            !isRewarded, progressBarColor, audioOnlyBackgroundColor, audioOnlyAnimationColor
        )
    } else {
        PlacementData(
            bannerPosition, 0, 0, BANNER_WIDTH_DP, BANNER_HEIGHT_DP, windowFlags, null,
            !isRewarded, progressBarColor, audioOnlyBackgroundColor, audioOnlyAnimationColor
        )
    }

    /**
     * The popup takes its own position if one was set, otherwise the ad's own. The last argument
     * records which. For example, an icon unit with no rewardedIconPosition passes iconPosition
     * and false. The x and y offsets apply only to icon popups.
     */
    private fun rewardedData(): RewardedData = if (popUpType == PopUpType.IconPopUp) {
        val position = rewardedIconPosition
        RewardedData(popUpType, position ?: placementPosition(), rewardedIconX, rewardedIconY, position != null)
    } else {
        val position = rewardedBannerPosition
        RewardedData(popUpType, position ?: placementPosition(), 0, 0, position != null)
    }

    private fun placementPosition(): AdPosition = if (isIcon) iconPosition else bannerPosition

    private fun parseColor(hexColor: String): Int? = try {
        Color.parseColor(hexColor)
    } catch (e: IllegalArgumentException) {
        AppLogger.w("Invalid color $hexColor for $placementID.")
        null
    }

    private companion object {
        const val INIT_CHECK_MS = 500L
        const val RETRY_DELAY_MS = 30_000L
        /**
         * 30 times 60,000 ms equals 1,800,000 ms, which is 30 minutes.
         */
        const val AD_TTL_MS = 30 * 60_000L
        const val DEFAULT_ICON_SIZE_DP = 75
        const val BANNER_WIDTH_DP = 320
        const val BANNER_HEIGHT_DP = 50
    }
}
