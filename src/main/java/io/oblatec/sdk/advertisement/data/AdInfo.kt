package io.oblatec.sdk.advertisement.data

import io.oblatec.internal.logging.AppLogger
import io.oblatec.internal.verification.JavascriptResource
import io.oblatec.internal.verification.Verification
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * One ad, read from the server's VAST document. A document that does not parse gives empty
 * values (so the payload check fails) instead of an exception.
 */
data class AdInfo(val vast: String) {
    private val document: Document? = try {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(vast)))
    } catch (e: Exception) {
        AppLogger.w(e, "Unable to parse VAST")
        null
    }

    /** The HTML creative of a display banner (companion `HTMLResource`). */
    val adm: String = text(document?.documentElement, "HTMLResource").orEmpty()

    val trackingEventPayload: String = text(document?.documentElement, "TrackingEventPayload").orEmpty()

    /** The price from `Pricing`; revenue is this / 1000. */
    val pricing: Double = text(document?.documentElement, "Pricing")?.toDoubleOrNull() ?: 0.0

    val verifications: List<Verification> = elements(document?.documentElement, "Verification").mapNotNull { v ->
        text(v, "JavaScriptResource")?.let { uri ->
            Verification(v.getAttribute("vendor"), JavascriptResource(uri), text(v, "VerificationParameters"))
        }
    }

    /** The audio file to play (linear `MediaFile`). */
    val audioUrl: String = text(document?.documentElement, "MediaFile").orEmpty()

    val durationMs: Long = text(document?.documentElement, "Duration")?.let(::parseDuration) ?: 0L

    /** The companion image (`StaticResource`), if any. */
    val imageUrl: String? = text(document?.documentElement, "StaticResource")

    val clickThroughUrl: String? =
        text(document?.documentElement, "ClickThrough") ?: text(document?.documentElement, "CompanionClickThrough")

    private fun elements(parent: Element?, tag: String): List<Element> {
        val nodes = parent?.getElementsByTagName(tag) ?: return emptyList()
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    /** The trimmed text of the first [tag] under [parent], null when absent or blank. */
    private fun text(parent: Element?, tag: String): String? =
        elements(parent, tag).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }

    /** VAST durations are "HH:MM:SS" or "HH:MM:SS.mmm". */
    private fun parseDuration(value: String): Long? {
        val parts = value.split(":")
        if (parts.size != 3) return null
        val hours = parts[0].toLongOrNull() ?: return null
        val minutes = parts[1].toLongOrNull() ?: return null
        val seconds = parts[2].toDoubleOrNull() ?: return null
        return (hours * 3600 + minutes * 60) * 1000 + (seconds * 1000).toLong()
    }
}
