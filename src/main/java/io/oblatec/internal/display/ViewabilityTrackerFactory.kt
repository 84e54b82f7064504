/*
 * Creates viewability trackers for a banner view through an interface, so callers get a
 * ViewabilityTracker without building one themselves.
 */
package io.oblatec.internal.display

import android.view.View
import io.oblatec.internal.tracking.DisplayBannerTrackingData
import kotlinx.coroutines.CoroutineScope

internal interface ViewabilityTrackerFactory {
    fun create(
        view: View,
        listener: ViewabilityTracker.ViewabilityListener,
        scope: CoroutineScope,
        trackingData: DisplayBannerTrackingData,
    ): ViewabilityTracker

    class DefaultViewabilityTrackerFactory : ViewabilityTrackerFactory {
        /**
         * Each call builds a new BaseViewabilityTracker and passes the four arguments through by
         * name, with scope becoming its coroutineScope.
         */
        override fun create(
            view: View,
            listener: ViewabilityTracker.ViewabilityListener,
            scope: CoroutineScope,
            trackingData: DisplayBannerTrackingData,
        ): ViewabilityTracker =
            ViewabilityTracker.BaseViewabilityTracker(
                view = view,
                listener = listener,
                coroutineScope = scope,
                trackingData = trackingData,
            )
    }
}
