package io.oblatec.internal.lowvolume

import android.content.Context
import android.webkit.WebView

/** The WebView the SDK's HTML ad views build on. */
internal open class BaseWebView(context: Context) : WebView(context)
