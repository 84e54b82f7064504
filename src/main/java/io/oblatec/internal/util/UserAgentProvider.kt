package io.oblatec.internal.util

import android.os.Build
import io.oblatec.sdk.OblatecSDK

internal object UserAgentProvider {
    // HTTP header values must be printable ASCII, so other characters of the device names are
    // dropped.
    private val userAgent: String by lazy {
        "OblatecSDK/${OblatecSDK.SDK_VERSION} (Linux; Android ${Build.VERSION.RELEASE}; " +
            "${Build.MANUFACTURER} ${Build.MODEL})".filter { it in ' '..'~' }
    }

    fun getUserAgentString(): String = userAgent
}
