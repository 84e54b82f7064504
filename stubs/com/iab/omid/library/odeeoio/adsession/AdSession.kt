/*
 * Stand-in for the OM SDK's ad session classes, which no package registry serves. It keeps the
 * session's state (created, started, ad view, friendly obstructions, loaded and impression events,
 * finished) and throws IllegalStateException on a call the measured order does not allow, as the
 * SDK's session does. It measures nothing and sends nothing.
 */
package com.iab.omid.library.odeeoio.adsession

import android.view.View
import java.net.URL

enum class CreativeType { NATIVE_DISPLAY }

enum class ImpressionType { BEGIN_TO_RENDER }

enum class Owner { NATIVE, NONE }

enum class FriendlyObstructionPurpose { OTHER }

class Partner private constructor(val name: String, val version: String) {
    companion object {
        @JvmStatic
        fun createPartner(name: String, version: String): Partner {
            require(name.isNotBlank() && version.isNotBlank()) { "Partner name and version are required" }
            return Partner(name, version)
        }
    }
}

class VerificationScriptResource private constructor(
    val vendorKey: String?,
    val resourceUrl: URL,
    val verificationParameters: String?,
) {
    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(resourceUrl: URL) =
            VerificationScriptResource(null, resourceUrl, null)

        @JvmStatic
        fun createVerificationScriptResourceWithParameters(vendorKey: String, resourceUrl: URL, parameters: String) =
            VerificationScriptResource(vendorKey.also { require(it.isNotBlank()) { "Vendor key is required" } }, resourceUrl, parameters)
    }
}

class AdSessionConfiguration private constructor(
    val creativeType: CreativeType,
    val impressionType: ImpressionType,
    val impressionOwner: Owner,
    val mediaEventsOwner: Owner,
) {
    companion object {
        /**
         * This stub drops isolateVerificationScripts, unlike the OM SDK, whose configuration keeps
         * that flag.
         */
        @JvmStatic
        fun createAdSessionConfiguration(
            creativeType: CreativeType,
            impressionType: ImpressionType,
            impressionOwner: Owner,
            mediaEventsOwner: Owner,
            isolateVerificationScripts: Boolean,
        ): AdSessionConfiguration {
            check(impressionOwner != Owner.NONE) { "Impression owner is none" }
            return AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner)
        }
    }
}

class AdSessionContext private constructor(
    val partner: Partner,
    val omidJsScriptContent: String,
    val verificationScriptResources: List<VerificationScriptResource>,
) {
    companion object {
        /**
         * contentUrl and customReferenceData are ignored here, while the OM SDK's native context
         * keeps both.
         */
        @JvmStatic
        fun createNativeAdSessionContext(
            partner: Partner,
            omidJsScriptContent: String,
            verificationScriptResources: List<VerificationScriptResource>,
            contentUrl: String?,
            customReferenceData: String?,
        ): AdSessionContext {
            require(omidJsScriptContent.isNotEmpty()) { "OM SDK JS script content is empty" }
            return AdSessionContext(partner, omidJsScriptContent, verificationScriptResources)
        }
    }
}

class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {
    var adView: View? = null
        private set
    val friendlyObstructions = mutableListOf<View>()
    var isStarted = false
        private set
    var isFinished = false
        private set
    internal var adEvents: AdEvents? = null

    fun registerAdView(view: View) {
        check(!isFinished) { "AdSession is finished" }
        adView = view
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, detailedReason: String?) {
        check(!isFinished) { "AdSession is finished" }
        if (view !in friendlyObstructions) friendlyObstructions += view
    }

    fun start() {
        check(!isFinished) { "AdSession is finished" }
        isStarted = true
    }

    fun finish() {
        isFinished = true
        adView = null
        friendlyObstructions.clear()
    }

    companion object {
        /**
         * The stub creates a session at any time, unlike the OM SDK, which throws
         * IllegalStateException when called before OM SDK activation.
         */
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext) =
            AdSession(configuration, context)
    }
}

class AdEvents private constructor(private val session: AdSession) {
    var isLoaded = false
        private set
    var isImpressionOccurred = false
        private set

    fun loaded() {
        checkStarted()
        check(!isLoaded) { "Loaded event already sent" }
        isLoaded = true
    }

    fun impressionOccurred() {
        checkStarted()
        check(!isImpressionOccurred) { "Impression already occurred" }
        isImpressionOccurred = true
    }

    private fun checkStarted() {
        check(!session.isFinished) { "AdSession is finished" }
        check(session.isStarted) { "AdSession is not started" }
        checkNotNull(session.adView) { "AdSession has no ad view" }
    }

    companion object {
        @JvmStatic
        fun createAdEvents(session: AdSession): AdEvents {
            check(session.adEvents == null) { "AdEvents already exists for this session" }
            return AdEvents(session).also { session.adEvents = it }
        }
    }
}
