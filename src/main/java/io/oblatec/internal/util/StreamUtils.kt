package io.oblatec.internal.util

import java.io.InputStream

internal object StreamUtils {
    /** Reads the whole stream as UTF-8 text and closes it. */
    fun getResponse(inputStream: InputStream): String =
        inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
}
