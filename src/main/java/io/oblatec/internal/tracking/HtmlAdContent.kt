/*
 * Wraps a string as the data property required by Ad.
 */
package io.oblatec.internal.tracking

data class HtmlAdContent(
    override val data: String,
) : Ad
