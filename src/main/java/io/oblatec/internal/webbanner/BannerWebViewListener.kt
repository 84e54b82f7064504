package io.oblatec.internal.webbanner

/** What [BannerWebViewClient] reports about the page it loads. */
internal interface BannerWebViewListener {
    /** An http(s) link was opened from the ad. */
    fun onAdClicked(url: String)

    fun onClick()

    fun onError(errorCode: Int, description: String, failingUrl: String)

    /** The page finished loading. */
    fun onLoaded()
}
