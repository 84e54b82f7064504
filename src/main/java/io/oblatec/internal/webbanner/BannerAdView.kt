package io.oblatec.internal.webbanner

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import io.oblatec.internal.banner.BannerEvent
import io.oblatec.internal.lowvolume.BaseWebView
import io.oblatec.internal.omid.OmidSession
import io.oblatec.internal.tracking.Ad
import io.oblatec.internal.tracking.DisplayBannerTrackingData
import io.oblatec.internal.tracking.HtmlAdContent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

@SuppressLint("ViewConstructor")
internal class BannerAdView(
    context: Context,
    private val mainThreadHandler: MainThreadPoster = MainThreadPoster.HandlerMainThreadPoster(),
    private val errorConfig: ErrorConfig = ErrorConfig(),
    private val bannerWebViewClient: BannerWebViewClient = BannerWebViewClient(),
    webViewSettings: WebViewSettings = WebViewSettings.DefaultWebViewSettings()
) : BaseWebView(context),
    OMAdView,
    BannerWebViewListener {
    /**
     * No replay and one buffer slot, so tryEmit never suspends. Events sent while nobody collects
     * are lost, and when the slot is full the event is dropped.
     */
    private val _events = MutableSharedFlow<BannerEvent>(replay = 0, extraBufferCapacity = 1)
    override val events: SharedFlow<BannerEvent> = _events.asSharedFlow()

    /**
     * Holds the first reported error code. While it is non-zero, later errors and load completions
     * are not emitted, and only removeAd clears it.
     */
    private val reportedErrorCode = AtomicInteger(NO_ERROR_CODE)
    private val released = AtomicBoolean(false)
    private val awaitingLoad = AtomicBoolean(false)
    private val loadNotified = AtomicBoolean(false)
    private val clickData = AtomicReference<DisplayBannerTrackingData?>(null)

    /**
     * Settings are applied and the client is bound before any content loads, so the first page
     * finish reaches onLoaded.
     */
    init {
        webViewSettings.configure(this)
        bindWebViewClient()
        // hidden until a loaded ad is reported
        alpha = 0f
    }

    /**
     * Loads the ad's HTML into this webView.
     *
     * @param html html to load
     */
    fun loadHtml(html: String) {
        loadDataWithBaseURL(null, html, TEXT_HTML, UTF_8, null)
    }

    /**
     * Returns current clickData of this AdView.
     *
     * @see showAd
     */
    private fun getCurrentClickData() = clickData.get()

    /**
     * Implements [OMAdView.addFriendlyObstruction].
     * No-op for this ad view.
     */
    override fun addFriendlyObstruction(omSdk: OmidSession) {}

    /**
     * Binds current [BannerWebViewClient] to this ad view.
     */
    fun bindWebViewClient() {
        bannerWebViewClient.setListener(this)
        webViewClient = bannerWebViewClient
    }

    /** Implements [AdView.destroyAd]. */
    override fun destroyAd() {
        clearClickData()
        // WebView teardown runs on the main thread. Because released is set only when the post
        // runs, a removeAd called before that still resets state.
        mainThreadHandler.post({
            released.set(true)
            removeAllViews()
            clearHistory()
            clearCache(true)
            destroy()
        })
    }

    /** Implements [OMAdView.getView]. */
    override fun getView(): View = this

    /** Implements [BannerWebViewListener.onAdClicked]. */
    override fun onAdClicked(url: String) {
        getCurrentClickData()?.let {
            _events.tryEmit(BannerEvent.AdClicked(url, it))
        }
    }

    /** Implements [BannerWebViewListener.onClick]. */
    override fun onClick() {
        super.performClick()
    }

    /** Implements [BannerWebViewListener.onError]. */
    override fun onError(
        errorCode: Int,
        description: String,
        failingUrl: String,
    ) {
        // resetState runs before the check, so the view is blanked even when the error repeats or
        // maps to code 0.
        val adError = errorConfig.webViewToAdError(errorCode)
        resetState()
        // Only the first non-zero error is emitted; repeats and codes mapped to NoError are
        // ignored.
        if (reportedErrorCode.get() == NO_ERROR_CODE && adError.code != NO_ERROR_CODE) {
            reportedErrorCode.set(adError.code)
            _events.tryEmit(BannerEvent.Error(this, adError.code))
        }
    }

    /** Implements [BannerWebViewListener.onLoaded]. */
    override fun onLoaded() {
        if (reportedErrorCode.get() == NO_ERROR_CODE) {
            // Loaded fires at most once per showAd and only while an HTML load is pending. The
            // blank page loaded by resetState never qualifies because awaitingLoad is cleared
            // first.
            if (awaitingLoad.get() && !loadNotified.getAndSet(true)) {
                alpha = 1f
                _events.tryEmit(BannerEvent.Loaded(this))
            }
        }
    }

    /**
     * Pauses the WebView on the main thread.
     */
    override fun onPause() {
        mainThreadHandler.post { super.onPause() }
    }

    /** Resume WebView (see [onPause]). */
    override fun onResume() {
        mainThreadHandler.post { super.onResume() }
    }

    /** Register this AdView into the [omSdk] */
    override fun registerAdView(omSdk: OmidSession) {
        omSdk.registerAdView(this)
    }

    /** Implements [AdView.removeAd]. */
    override fun removeAd() {
        // Once the destroyAd teardown has run, the WebView is destroyed and must not be reset.
        if (released.get()) {
            return
        }
        // Clearing the stored error lets the next showAd report Loaded or a new error.
        reportedErrorCode.set(NO_ERROR_CODE)
        clearClickData()
        resetState()
    }

    /** Implements [AdView.showAd]. */
    override fun showAd(
        ad: Ad,
        trackingData: DisplayBannerTrackingData
    ) {
        // Tracking data is set before loading so a click during load can be reported; onAdClicked
        // emits nothing while it is null.
        clickData.set(trackingData)
        loadNotified.set(false)
        // do not show view until onLoaded is called
        alpha = 0f
        // Change this code if new ad formats are added to the API
        if (ad is HtmlAdContent) {
            // Reset the client's flags so the next page finish is reported
            bannerWebViewClient.resetState()
            // Set after the client reset and before loading, so the coming page finish produces a
            // Loaded event.
            awaitingLoad.set(true)
            loadHtml(ad.data)
        }
    }

    /**
     * Resets loading flags and clears any pending ad content or navigation state.
     *
     * This helper prepares the web view for a fresh ad load or safe teardown by:
     *  - Making the view fully transparent so no stale content is visible.
     *  - Navigating to an empty, minimal HTML document.
     *  - Clearing the web view's back/forward history so prior content cannot be restored.
     *  - Resetting internal atomic flags that track whether a load was requested or completed.
     *
     * Thread-safety:
     *  If called off the main thread, callers must marshal to the main/UI thread
     *
     * Notes:
     *  - This method does not cancel any underlying asynchronous work; it only resets UI and flags.
     */
    fun resetState() {
        awaitingLoad.set(false)
        loadNotified.set(false)
        alpha = 0f
        // The empty document replaces the ad, and the history is cleared afterwards so back
        // navigation cannot return to it.
        loadDataWithBaseURL(null, "", TEXT_HTML, "utf-8", null)
        clearHistory()
    }

    /** Removes AdClick related DisplayData. */
    fun clearClickData() {
        clickData.set(null)
    }

    private companion object {
        const val NO_ERROR_CODE = 0
        const val TEXT_HTML = "text/html"
        const val UTF_8 = "UTF-8"
    }
}
