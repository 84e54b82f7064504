package io.oblatec.internal.webbanner

import android.view.View
import io.oblatec.internal.banner.AdMarkEvent
import io.oblatec.internal.omid.OmidSession
import io.oblatec.internal.tracking.Ad
import io.oblatec.internal.tracking.DisplayBannerTrackingData
import kotlinx.coroutines.flow.Flow

/**
 * A view that shows one ad at a time and reports what happens to it as events.
 */
internal interface AdView {
    val events: Flow<AdMarkEvent>

    /** Shows the ad; the tracking data goes with its clicks. */
    fun showAd(ad: Ad, trackingData: DisplayBannerTrackingData)

    /** Takes the ad off the view; the view can show another one. */
    fun removeAd()

    /** Releases the view for good. */
    fun destroyAd()

    /** Registers the view that OM SDK measures. */
    fun registerAdView(omSdk: OmidSession)

    /** Declares the views drawn over the ad that must not count as obstructions. */
    fun addFriendlyObstruction(omSdk: OmidSession)

    fun getView(): View
}

/** An ad view that is itself the view OM SDK measures. */
internal interface OMAdView : AdView
