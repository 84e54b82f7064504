/*
 * Gives access to app resources through a Context and turns any exception from getting the
 * resources or opening a raw resource into null, which the OMID JS loader checks for.
 */
package io.oblatec.internal.omid

import android.content.Context
import android.content.res.Resources
import java.io.InputStream

internal interface ResourceProvider {
    fun openRawResource(resId: Int): InputStream?
    fun getResources(): Resources?

    class ResourceProviderImpl(val context: Context) : ResourceProvider {
        override fun openRawResource(resId: Int): InputStream? {
            return try {
                getResources()?.openRawResource(resId)
            } catch (_: Exception) {
                null
            }
        }

        override fun getResources(): Resources? {
            return try {
                context.resources
            } catch (_: Exception) {
                null
            }
        }
    }
}
