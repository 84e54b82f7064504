/*
 * Wraps one OMID ad session for native display ads. createAdSession builds the session and its
 * event emitter from the OMID JS and the verification resources. The view methods attach views,
 * start begins tracking, the two event methods report to the session, and stopSession ends it. All
 * of these share state held in three atomic references, and all except stopSession are
 * synchronized on the instance. Before a session exists, calls do nothing, except that
 * registerAdView still stores the view, and exceptions from the OMID library are logged instead of
 * thrown.
 */
package io.oblatec.internal.omid

import android.os.Handler
import android.os.Looper
import android.view.View
import com.iab.omid.library.odeeoio.adsession.AdEvents
import com.iab.omid.library.odeeoio.adsession.AdSession
import com.iab.omid.library.odeeoio.adsession.AdSessionConfiguration
import com.iab.omid.library.odeeoio.adsession.AdSessionContext
import com.iab.omid.library.odeeoio.adsession.CreativeType
import com.iab.omid.library.odeeoio.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.odeeoio.adsession.ImpressionType
import com.iab.omid.library.odeeoio.adsession.Owner
import com.iab.omid.library.odeeoio.adsession.Partner
import com.iab.omid.library.odeeoio.adsession.VerificationScriptResource
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.util.DispatcherProvider
import io.oblatec.internal.verification.Verification
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal interface OmidSession {
    /**
     * Prepare and create a new OMID ad session (native display context).
     * No-op when a session already exists.
     */
    fun createAdSession(verifications: List<Verification> = emptyList())

    /**
     * Store the given view as ad view and register it with the session, if one exists.
     */
    fun registerAdView(view: View)

    /** Start OMID tracking; only works when session exists. */
    fun start()

    /**
     * Finish the session and release the ad view after a short delay.
     */
    fun stopSession()

    /**
     * Mark that an impression has occurred.
     */
    fun impressionOccurredEvent()

    /**
     * Mark that ad is loaded and ready.
     */
    fun loadedEvent()

    /**
     * Add a friendly obstruction view to the session.
     */
    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose = FriendlyObstructionPurpose.OTHER)

    /**
     * Session, event and view state start empty unless references are passed in. The
     * coroutineScope default reads dispatcherProvider.
     */
    class OmidSessionImpl(
        private val logger: Logger,
        private val resourceProvider: ResourceProvider,
        private val omidJsProvider: OmidJsProvider,
        private val verificationResourceProvider: VerificationResourceProvider,
        private val partner: Partner = Partner.createPartner(OMID_PARTNER_NAME, OMID_PARTNER_VERSION),
        private val adSessionRef: AtomicReference<AdSession?> = AtomicReference(null),
        private val adEventsRef: AtomicReference<AdEvents?> = AtomicReference(null),
        private val adViewRef: AtomicReference<View?> = AtomicReference(null),
        private val dispatcherProvider: DispatcherProvider,
        private val coroutineScope: CoroutineScope = CoroutineScope(dispatcherProvider.io)
    ) : OmidSession {

        @Synchronized
        override fun createAdSession(verifications: List<Verification>) {
            // While a session exists, repeated calls do nothing; once stopSession clears the
            // reference, a new session can be built.
            if (adSessionRef.get() != null) return
            // The JS and verification lookups run inside the try, so their exceptions are logged
            // too; an empty JS string is passed on as is.
            try {
                // createSession is also synchronized on this instance; the lock is reentrant, so
                // the nested call does not block.
                createSession(
                    omidJs = omidJsProvider.getOmidJs(),
                    verificationResources = verificationResourceProvider.prepareVerificationResources(verifications)
                )
            } catch (e: Exception) {
                logger.d(e, "Failed to create ad session")
            }
        }

        @Synchronized
        override fun impressionOccurredEvent() {
            try {
                // Does nothing when there is no session, or when AdEvents creation failed and left
                // the reference null.
                adEventsRef.get()?.impressionOccurred()
            } catch (e: Exception) {
                logger.d(e, "Unable to send OMID impression event")
            }
        }

        @Synchronized
        override fun loadedEvent() {
            try {
                adEventsRef.get()?.loaded()
            } catch (e: Exception) {
                logger.d(e, "Unable to send OMID loaded event")
            }
        }

        @Synchronized
        override fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose) {
            val session = adSessionRef.get() ?: return
            try {
                session.addFriendlyObstruction(view, purpose, null)
            } catch (e: Exception) {
                logger.d(e, "Unable to add friendly obstruction")
            }
        }

        @Synchronized
        override fun registerAdView(view: View) {
            // The view is stored even without a session, so stopSession can still clear it;
            // createSession does not register this stored view.
            adViewRef.set(view)
            val session = adSessionRef.get() ?: return
            try {
                session.registerAdView(view)
            } catch (e: Exception) {
                logger.d(e, "Unable to re-register ad view")
            }
        }

        @Synchronized
        override fun start() {
            try {
                adSessionRef.get()?.start()
            } catch (e: Exception) {
                logger.d(e, "Unable to start OMID session")
            }
        }

        // Not synchronized itself; finishSession takes the lock.
        override fun stopSession() {
            // Captured before finishing, so the delayed clear targets the view that was current
            // when stopping.
            val viewToClear = adViewRef.get()

            finishSession()
            viewToClear?.let { view ->
                Handler(Looper.getMainLooper()).postDelayed({
                    // Clears only if no other view was registered meanwhile: stop with view A,
                    // then registerAdView(B) 500 ms later, and the reference keeps B.
                    adViewRef.compareAndSet(view, null)
                }, 1000L)
            }
        }

        @Suppress("LongMethod")
        @Synchronized
        private fun createSession(omidJs: String, verificationResources: List<VerificationScriptResource>) {
            // Checked again under the lock, since this method can be reached separately from
            // createAdSession's check.
            if (adSessionRef.get() != null) return
            val config = try {
                // Native display creative, impression counted at begin-to-render, native
                // impression owner, no media events owner, verification scripts not isolated.
                AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.NATIVE_DISPLAY,
                    ImpressionType.BEGIN_TO_RENDER,
                    Owner.NATIVE,
                    Owner.NONE,
                    false
                )
            } catch (e: Exception) {
                logger.d(e, "Unable to create AdSessionConfiguration for Native Display")
                return
            }

            val ctx = try {
                // Content URL and custom reference data are passed as null.
                AdSessionContext.createNativeAdSessionContext(
                    partner,
                    omidJs,
                    verificationResources,
                    null,
                    null
                )
            } catch (e: Exception) {
                logger.d(e, "Unable to create Native AdSessionContext")
                return
            }

            var session: AdSession? = null
            try {
                session = AdSession.createAdSession(config, ctx)
            } catch (e: Exception) {
                logger.d(e, "Unable to create AdSession")
            }
            // Every failure up to here leaves the references untouched, so a later createAdSession
            // tries again.
            if (session == null) return

            var events: AdEvents? = null
            try {
                events = AdEvents.createAdEvents(session)
            } catch (e: Exception) {
                logger.d(e, "Unable to create AdEvents")
            }

            // The session is stored even if AdEvents failed; start and view calls then work while
            // the event methods do nothing.
            adSessionRef.set(session)
            adEventsRef.set(events)
        }

        @Synchronized
        private fun finishSession() {
            try {
                // getAndSet clears the reference before finish, so the session is dropped even if
                // finish throws.
                adSessionRef.getAndSet(null)?.finish()
            } catch (e: Exception) {
                logger.d(e, "Unable to finish OMID session")
            } finally {
                adEventsRef.set(null)
            }
        }

        companion object {
            private const val OMID_PARTNER_NAME = "odeeoio"
            private const val OMID_PARTNER_VERSION = "v3.8.2+478-c704a7d5-release"
        }
    }
}
