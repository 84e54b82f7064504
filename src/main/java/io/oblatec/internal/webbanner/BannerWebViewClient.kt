/*
 * Receives WebView callbacks for a banner and forwards at most one load report and one error
 * report to a single listener until the flags are cleared. The pageLoaded and errorReported flags
 * gate these reports, and setListener and resetState clear both. BannerAdView calls resetState
 * before loading new HTML so the next page finish is reported again. Links with an http or https
 * scheme become ad clicks and are kept out of the WebView.
 */
package io.oblatec.internal.webbanner

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Client used by [BannerAdView] instances. This client handles
 * [WebView] events and forwards them to the provided listener.
 */
internal class BannerWebViewClient : WebViewClient() {

    private var listener: BannerWebViewListener? = null
    private var pageLoaded = false
    private var errorReported = false

    /**
     * Modern error for API level 23 and above.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // Only main-frame failures count, so a failed subresource does not fail the ad.
        if (request?.isForMainFrame == true && error != null && !errorReported) {
            errorReported = true
            listener?.onError(
                error.errorCode,
                error.description?.toString() ?: "Unknown error",
                "modern_api_error"
            )
        }
    }

    /**
     * Legacy error callback, ignored.
     */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) {
        // Do not call `super`.
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?,
    ): Boolean = false

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        val clickUrl = request?.url?.toString() ?: return false
        val isExternalUrl = clickUrl.startsWith("http://") || clickUrl.startsWith("https://")

        // Returning true stops the WebView from navigating, so an external link only notifies the
        // listener.
        return if (isExternalUrl) {
            listener?.onAdClicked(clickUrl)
            true
        } else {
            false
        }
    }

    @Synchronized
    override fun onPageFinished(webView: WebView, url: String?) {
        if (!pageLoaded) {
            pageLoaded = true
            listener?.onLoaded()
        }
    }

    fun setListener(listener: BannerWebViewListener?) {
        this.listener = listener
        pageLoaded = false
        errorReported = false
    }

    fun resetState() {
        pageLoaded = false
        errorReported = false
    }

}
