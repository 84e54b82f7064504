package io.oblatec.sdk

import android.app.Activity
import android.content.Context
import android.database.ContentObserver
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.oblatec.internal.banner.UrlLauncher
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.error.SdkError
import io.oblatec.internal.lowvolume.AdMarkConfig
import io.oblatec.internal.lowvolume.LowVolumePopup
import io.oblatec.internal.lowvolume.PlacementData
import io.oblatec.internal.lowvolume.RewardedData
import io.oblatec.internal.network.ImageController
import io.oblatec.internal.util.PositionUtils
import io.oblatec.internal.util.ViewUtils
import io.oblatec.internal.util.doOnApplyWindowInsets
import io.oblatec.sdk.advertisement.data.AdInfo
import kotlin.math.ceil

/**
 * State the ad's view observes; lifecycleOwner is resumed while the ad is shown and destroyed when
 * it closes, which stops the observers and any late image.
 */
internal class AudioAdViewModel {
    val lifecycleOwner: LifecycleOwner = object : LifecycleOwner {
        override val lifecycle: Lifecycle get() = lifecycleRegistry
    }
    private val lifecycleRegistry = LifecycleRegistry(lifecycleOwner).apply { currentState = Lifecycle.State.CREATED }
    private val _progress = MutableLiveData(0)
    val progress: LiveData<Int> = _progress

    fun setProgress(value: Int) {
        _progress.value = value
    }

    fun setShown() {
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    fun destroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }
}

/**
 * One loaded audio ad: its player (prepared on creation), and once shown its view over the
 * activity and, for a rewarded ad with the music volume too low, the popup in front of it.
 * Everything runs on the main thread. close() ends it once; callbacks go to the unit.
 */
internal class AudioAd(
    val activity: Activity,
    val adInfo: AdInfo,
    private val isRewarded: Boolean,
    private val configManager: ConfigManager,
    private val imageController: ImageController,
    private val onStart: () -> Unit,
    private val onClick: () -> Unit,
    private val onClose: (AdUnit.CloseReason) -> Unit
) {
    val viewModel = AudioAdViewModel()
    private val handler = Handler(Looper.getMainLooper())
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val player = MediaPlayer()
    private var view: AdMarkConfig<*>? = null
    private var popup: LowVolumePopup? = null

    // The user raising the volume (with the device's keys) closes the popup as a tap does.
    private val volumeObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) >= minRewardVolume()) popup?.onClose?.invoke()
        }
    }

    var isCached = false
        private set
    var isShown = false
        private set
    var isStarted = false
        private set
    var isClosed = false
        private set

    /** Playback is wanted: set once the ad may play, kept across suspendAd/resumeAd. */
    private var wantsPlay = false
    private var isSuspended = false

    private val progressTick = object : Runnable {
        override fun run() {
            val duration = player.duration.takeIf { it > 0 } ?: adInfo.durationMs.toInt()
            if (duration > 0) viewModel.setProgress((player.currentPosition.toLong() * PROGRESS_MAX / duration).toInt())
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    init {
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            )
            player.setDataSource(adInfo.audioUrl)
            player.setOnPreparedListener {
                isCached = true
                if (wantsPlay && resumePlayer()) view?.resume()
            }
            player.setOnCompletionListener {
                viewModel.setProgress(PROGRESS_MAX)
                close(AdUnit.CloseReason.AdCompleted)
            }
            player.setOnErrorListener { _, _, _ ->
                close(AdUnit.CloseReason.Other)
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            player.release()
            throw e
        }
    }

    fun show(root: ViewGroup, placementData: PlacementData<*>, rewardedData: RewardedData) {
        isShown = true
        viewModel.setShown()
        val adView = AdMarkConfig(this, placementData, rewardedData, imageController)
        view = adView
        val width = ViewUtils.dpToPx(placementData.widthDp, activity)
        val height = ViewUtils.dpToPx(placementData.heightDp, activity)
        root.addView(adView, FrameLayout.LayoutParams(width, height, Gravity.TOP or Gravity.LEFT))
        place(root, adView, ViewCompat.getRootWindowInsets(root))
        adView.doOnApplyWindowInsets { _, insets -> place(root, adView, insets) }

        if (isRewarded && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < minRewardVolume()) {
            adView.visibility = View.INVISIBLE
            popup = LowVolumePopup(imageController, configManager).apply {
                // Only a raised volume lets the ad go on; a skip or the timeout ends it.
                dismissed = { reason ->
                    if (reason != AdUnit.CloseReason.VolumeChanged) close(reason) else if (resumePlayer()) adView.resume()
                }
                buildView(adView, this@AudioAd)
                show(false, adView, root, rewardedData.position)
            }
            activity.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver)
        } else if (resumePlayer()) {
            adView.resume()
        }
    }

    /** Starts or resumes playback when it may; true when it plays. The first start is the impression. */
    fun resumePlayer(): Boolean {
        if (isClosed) return false
        wantsPlay = true
        if (!isCached || checkIsCovered()) return false
        if (!player.isPlaying) player.start()
        handler.removeCallbacks(progressTick)
        handler.post(progressTick)
        if (!isStarted) {
            isStarted = true
            onStart()
        }
        return true
    }

    /** The ad is held back (suspendAd) and must not play now. */
    fun checkIsCovered(): Boolean = isSuspended

    /** Raises the music volume to the config's minimum for rewarded ads. */
    fun setMinimRewardVolumeLevel() {
        val minVolume = minRewardVolume()
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < minVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, minVolume, 0)
        }
    }

    fun suspend() {
        if (isClosed || isSuspended) return
        isSuspended = true
        popup?.suspendPopup()
        if (isStarted && player.isPlaying) player.pause()
        handler.removeCallbacks(progressTick)
        view?.pause()
    }

    fun resume() {
        if (isClosed || !isSuspended) return
        isSuspended = false
        popup?.resumePopup()
        if (wantsPlay && resumePlayer()) view?.resume()
    }

    fun openClickThrough() {
        val url = adInfo.clickThroughUrl
        if (url.isNullOrEmpty()) return
        onClick()
        UrlLauncher.Default().launchUrl(activity, url)
    }

    /** Expiry: an ad not started yet goes; a shown one closes with AdExpired (8011). */
    fun expire() {
        if (isStarted) return
        view?.finishWithError(SdkError(8011)) ?: close(AdUnit.CloseReason.AdExpired)
    }

    /** Ends the ad and tells the unit why. */
    fun close(reason: AdUnit.CloseReason) = end(reason)

    /** Ends the ad without telling anyone. */
    fun release() = end(null)

    private fun end(reason: AdUnit.CloseReason?) {
        if (isClosed) return
        isClosed = true
        handler.removeCallbacks(progressTick)
        activity.contentResolver.unregisterContentObserver(volumeObserver)
        popup?.run {
            dismiss(reason ?: AdUnit.CloseReason.Other)
            release()
        }
        player.release()
        view?.let {
            it.stop()
            (it.parent as? ViewGroup)?.removeView(it)
        }
        viewModel.destroy()
        if (reason != null) onClose(reason)
    }

    private fun place(root: View, adView: AdMarkConfig<*>, insets: WindowInsetsCompat?) {
        val layoutParams = adView.layoutParams as FrameLayout.LayoutParams
        val (x, y) = PositionUtils.positionByAdPosition(
            root.width,
            root.height,
            layoutParams.width,
            layoutParams.height,
            adView.placementData.position,
            ViewUtils.dpToPx(adView.placementData.x, activity),
            ViewUtils.dpToPx(adView.placementData.y, activity),
            insets
        )
        layoutParams.leftMargin = x
        layoutParams.topMargin = y
        adView.layoutParams = layoutParams
    }

    private fun minRewardVolume(): Int =
        ceil(configManager.globalConfig.minRewardVolumeLevel * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toInt()

    companion object {
        const val PROGRESS_MAX = 1000
        private const val PROGRESS_INTERVAL_MS = 250L
    }
}
