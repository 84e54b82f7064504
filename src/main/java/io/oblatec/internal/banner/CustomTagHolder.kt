/*
 * Stores one optional custom tag in an atomic reference, so it can be set, read and cleared from
 * any thread; a new tag replaces the old one, and getCustomTag returns null until set or after
 * clear.
 */
package io.oblatec.internal.banner

import java.util.concurrent.atomic.AtomicReference

internal interface CustomTagHolder {
    fun clear()
    fun getCustomTag(): String?
    fun setCustomTag(tag: String)

    class Default : CustomTagHolder {
        private val customTagRef: AtomicReference<String?> = AtomicReference(null)

        override fun clear() = customTagRef.set(null)

        override fun getCustomTag(): String? = customTagRef.get()

        override fun setCustomTag(tag: String) = customTagRef.set(tag)
    }
}
