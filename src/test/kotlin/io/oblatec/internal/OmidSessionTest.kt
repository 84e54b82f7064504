/*
 * Checks OmidSessionImpl on Robolectric's application context. createAdSession builds an ad
 * session from the given verifications and stores it, together with its ad events, in the two
 * AtomicReferences passed in. stopSession empties both references. The test reads those references
 * directly, so they are the state shared between the session and its caller.
 */
package io.oblatec.internal

import org.robolectric.RuntimeEnvironment
import com.iab.omid.library.odeeoio.adsession.AdEvents
import com.iab.omid.library.odeeoio.adsession.AdSession
import io.oblatec.internal.logging.AppLogger
import io.oblatec.internal.omid.OmidJsProvider
import io.oblatec.internal.omid.OmidSession
import io.oblatec.internal.omid.ResourceProvider
import io.oblatec.internal.omid.VerificationResourceProvider
import io.oblatec.internal.util.DispatcherProvider
import io.oblatec.internal.verification.JavascriptResource
import io.oblatec.internal.verification.Verification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class OmidSessionTest {
    @Test
    fun badVerificationUrlsAreDroppedAndStopClearsTheSessionAndEvents() {
        val resources = ResourceProvider.ResourceProviderImpl(RuntimeEnvironment.getApplication())
        // Both references start empty and are handed to the session, which writes into them; the
        // test only reads them back.
        val sessionRef = AtomicReference<AdSession?>(null)
        val eventsRef = AtomicReference<AdEvents?>(null)
        val session = OmidSession.OmidSessionImpl(
            logger = AppLogger,
            resourceProvider = resources,
            omidJsProvider = OmidJsProvider.OmidJsProviderImpl(resources, AppLogger),
            verificationResourceProvider = VerificationResourceProvider.VerificationResourceProviderImpl(AppLogger),
            adSessionRef = sessionRef,
            adEventsRef = eventsRef,
            dispatcherProvider = DispatcherProvider.Default(),
        )
        val verifications = listOf(
            Verification("vendor", JavascriptResource("https://verify.test/omid.js"), "p=1"),
            Verification("bad", JavascriptResource("not a url"), null),
        )
        session.createAdSession(verifications)
        // Only the vendor with a valid URL remains among the session's verification script
        // resources.
        assertEquals(listOf("vendor"), sessionRef.get()!!.context.verificationScriptResources.map { it.vendorKey })
        assertNotNull(eventsRef.get())

        session.stopSession()
        assertNull(sessionRef.get())
        assertNull(eventsRef.get())
    }
}
