/*
 * Reads the OMID JavaScript from a raw resource and keeps it in an atomic reference for reuse. A
 * missing resource or a read error yields an empty string.
 */
package io.oblatec.internal.omid

import io.oblatec.internal.logging.Logger
import io.oblatec.internal.util.StreamUtils
import io.oblatec.sdk.R
import java.util.concurrent.atomic.AtomicReference

internal interface OmidJsProvider {
    fun getOmidJs(): String

    class OmidJsProviderImpl(private val resourceProvider: ResourceProvider, private val logger: Logger) :
        OmidJsProvider {

        private val omidJsCache = AtomicReference<String?>()

        private fun loadOmidJs(): String {
            val ins = resourceProvider.openRawResource(R.raw.omsdk) ?: return ""
            return try {
                StreamUtils.getResponse(ins)
            } catch (e: Exception) {
                logger.d(e, "Unable to load OMID JS from resources")
                ""
            }
        }

        override fun getOmidJs(): String {
            val cached = omidJsCache.get()
            // Only a non-empty value counts as cached; an empty result is stored but loaded again
            // on the next call.
            if (!cached.isNullOrEmpty()) return cached
            val loaded = loadOmidJs()
            omidJsCache.set(loaded)
            return loaded
        }
    }
}
