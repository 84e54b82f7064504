package io.oblatec.sdk.displaybanner.listener

import io.oblatec.sdk.callbackData.ImpressionData

/**
 * Callbacks of one display banner placement, delivered on the main thread.
 */
interface DisplayListener {
    /** An ad was loaded and can be shown. */
    fun onLoaded()

    fun onLoadFailed(reason: LoadFailReason)

    /** The ad's content finished loading in the banner view. */
    fun onShown()

    /** showAd found no ad to show, or the banner's web view failed to load it. */
    fun onShowFailed(message: String)

    /** The banner stayed viewable for one second. */
    fun onImpression(data: ImpressionData)

    fun onClicked()
}
