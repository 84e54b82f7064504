/*
 * Sets up a WebView to show an HTML ad. DefaultWebViewSettings turns on JavaScript and DOM
 * storage, lets media play without a tap, and turns off zoom, both scrollbars and the background.
 */
package io.oblatec.internal.webbanner

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.WebView

/** Prepares a web view to show an HTML ad. */
internal interface WebViewSettings {
    fun configure(webView: WebView)

    class DefaultWebViewSettings : WebViewSettings {
        @SuppressLint("SetJavaScriptEnabled")
        override fun configure(webView: WebView) {
            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Ad media may start on its own, without waiting for a user gesture.
                mediaPlaybackRequiresUserGesture = false
                loadWithOverviewMode = true
                useWideViewPort = false
                setSupportZoom(false)
            }
            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
            // A transparent background lets whatever lies behind the view show where the page
            // draws nothing.
            webView.setBackgroundColor(Color.TRANSPARENT)
        }
    }
}
