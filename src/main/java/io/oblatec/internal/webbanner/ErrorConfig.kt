package io.oblatec.internal.webbanner

import android.webkit.WebViewClient

/** Maps WebView error codes to [AdError]s. */
internal class ErrorConfig {
    fun webViewToAdError(code: Int): AdError = when (code) {
        WebViewClient.ERROR_HOST_LOOKUP -> AdError.UnknownHost()
        WebViewClient.ERROR_CONNECT -> AdError.NetworkNotAvailable()
        WebViewClient.ERROR_TIMEOUT -> AdError.TimeoutError()
        // Every WebViewClient.ERROR_* code is negative; anything else is not a WebView error.
        in Int.MIN_VALUE..-1 -> AdError.Unknown()
        else -> AdError.NoError()
    }
}
