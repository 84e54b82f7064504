/*
 * Places a banner ad view and an "AD" mark in one frame, and keeps both hidden until an ad is
 * shown. The web view is centered at the configured banner size. The mark is also centered, then
 * shifted onto the banner's corner. Events from the wrapped view pass through the mark's event
 * handler before reaching collectors. Lifecycle calls are forwarded to the wrapped view, while the
 * wrapper switches the visibility and alpha of its two children around those calls.
 */
package io.oblatec.internal.banner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.oblatec.internal.admark.AdMarkView
import io.oblatec.internal.banner2.BannerParams
import io.oblatec.internal.omid.OmidSession
import io.oblatec.internal.tracking.Ad
import io.oblatec.internal.tracking.DisplayBannerTrackingData
import io.oblatec.internal.util.DisplayUtils
import io.oblatec.internal.webbanner.AdView
import io.oblatec.internal.webbanner.BannerAdView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

internal class BannerWrapper
    @JvmOverloads
    constructor(
        context: Context,
        private val config: BannerParams,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        private val delegate: AdView = BannerAdView(context),
        private val adMarkView: AdMarkView = AdMarkView(context),
        private val eventHandler: AdMarkEventListener = AdMarkEventHandler(adMarkView),
    ) : FrameLayout(context, attrs, defStyleAttr), AdView {
        // Taken once at construction, so every later call acts on this same child view.
        private val webView: View = delegate.getView()
        private val densityPixelsToPixelScale: Float by lazy { DisplayUtils.getDeviceDensityPixelScale(context) }
        private val webViewParams: LayoutParams by lazy {
            val widthInPixels = DisplayUtils.densityPixelsToPixels(densityPixelsToPixelScale, config.bannerWidthDp)
            val heightInPixels = DisplayUtils.densityPixelsToPixels(densityPixelsToPixelScale, config.bannerHeightDp)
            LayoutParams(widthInPixels, heightInPixels, Gravity.CENTER)
        }

        init {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            setBackgroundColor(Color.TRANSPARENT)
            // The web view is added first, so the mark added next draws on top of it.
            addView(webView, webViewParams)
            val correctedSize = DisplayUtils.densityPixelsToPixels(densityPixelsToPixelScale, config.adMarkSizeDp)
            addView(adMarkView, LayoutParams(correctedSize, correctedSize, Gravity.CENTER))
            updateAdMarkPosition()
            // Both children start hidden with the mark fully transparent, and removeAd returns
            // them to this same state.
            webView.visibility = View.GONE
            adMarkView.visibility = View.GONE
            adMarkView.alpha = 0F
        }

        // The handler runs only while this flow is being collected, and it runs once per collector
        // for each event.
        override val events: Flow<AdMarkEvent> = delegate.events.onEach { eventHandler.handleEvent(it) }

        // Moves the centered ad mark to the banner's bottom-right corner, raised by the margin.
        fun updateAdMarkPosition() {
            val marginPixels = DisplayUtils.densityPixelsToPixels(densityPixelsToPixelScale, config.adMarkMarginDp)
            val sizePixels = DisplayUtils.densityPixelsToPixels(densityPixelsToPixelScale, config.adMarkSizeDp)
            val bannerWidth = DisplayUtils.densityPixelsToPixels(densityPixelsToPixelScale, config.bannerWidthDp)
            val bannerHeight = DisplayUtils.densityPixelsToPixels(densityPixelsToPixelScale, config.bannerHeightDp)
            // Example: with a 640 by 100 px banner, a 30 px mark and a 4 px margin, translationX
            // is 320 - 15 = 305 and translationY is 50 - 15 - 4 = 31.
            adMarkView.translationX = bannerWidth / 2f - sizePixels / 2f
            adMarkView.translationY = bannerHeight / 2f - sizePixels / 2f - marginPixels
        }

        // Both children are declared friendly obstructions, so the measurement session does not
        // count them as covering the ad.
        override fun addFriendlyObstruction(omSdk: OmidSession) {
            omSdk.addFriendlyObstruction(adMarkView)
            omSdk.addFriendlyObstruction(webView)
        }

        override fun destroyAd() {
            delegate.destroyAd()
            // The wrapped view is destroyed first, then both children are detached from this
            // frame.
            removeAllViews()
        }

        override fun removeAd() {
            delegate.removeAd()
            webView.visibility = View.GONE
            adMarkView.visibility = View.GONE
            adMarkView.alpha = 0F
        }

        override fun showAd(
            ad: Ad,
            trackingData: DisplayBannerTrackingData,
        ) {
            webView.visibility = View.VISIBLE
            adMarkView.visibility = View.VISIBLE
            // The mark becomes visible but stays at alpha 0 here, so it is not seen until its
            // alpha is raised elsewhere.
            adMarkView.alpha = 0F
            delegate.showAd(ad, trackingData)
        }

        override fun registerAdView(omSdk: OmidSession) {
            // The wrapper itself is registered, not the inner web view, so measurement covers the
            // whole frame including the mark.
            omSdk.registerAdView(this)
        }

        override fun getView(): View = this
    }
