/*
 * Shows or hides the ad mark view by setting its alpha to fully opaque (1) on Show or fully
 * transparent (0) on Hide. The view stays in the layout either way, and Other events leave it
 * unchanged.
 */
package io.oblatec.internal.banner

import io.oblatec.internal.admark.AdMarkView

internal class AdMarkEventHandler(
    private val adMarkView: AdMarkView
) : AdMarkEventListener {

    override fun handleEvent(event: AdMarkEvent) {
        when (event) {
            is AdMarkEvent.Show -> adMarkView.alpha = DEFAULT_AD_MARK_VIEW_SHOW_ALPHA
            is AdMarkEvent.Hide -> adMarkView.alpha = DEFAULT_AD_MARK_VIEW_HIDE_ALPHA
            is AdMarkEvent.Other -> { /* NOP */
            }
        }
    }

    private companion object {
        const val DEFAULT_AD_MARK_VIEW_SHOW_ALPHA = 1f
        const val DEFAULT_AD_MARK_VIEW_HIDE_ALPHA = 0f
    }
}
