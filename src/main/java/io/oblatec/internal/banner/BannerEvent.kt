package io.oblatec.internal.banner

import android.view.View
import io.oblatec.internal.tracking.DisplayBannerTrackingData

/**
 * What a banner's web view reports: a loaded ad shows the "AD" mark, an error hides it and a
 * click leaves it unchanged.
 */
internal sealed class BannerEvent : AdMarkEvent {
    class Loaded(val view: View) : BannerEvent(), AdMarkEvent.Show

    class Error(val view: View, val code: Int) : BannerEvent(), AdMarkEvent.Hide

    class AdClicked(val url: String, val data: DisplayBannerTrackingData) : BannerEvent(), AdMarkEvent.Other
}
