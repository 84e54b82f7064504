/*
 * Runs the bidding use cases end to end against a local HTTP server, then parses the returned VAST
 * with AdInfo. A request is first generated from params and stored consent preferences, then sent.
 * The answer carries the VAST and the headers that placementConfigParser reads. A second test
 * feeds AdInfo broken and minimal VAST.
 */
package io.oblatec.internal.bidding

import io.oblatec.internal.core.AppComponent
import io.oblatec.internal.error.ApiError
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Success
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.advertisement.data.AdInfo
import io.oblatec.sdk.domain.PlacementId
import io.oblatec.sdk.network.ConnectionState
import io.oblatec.stubs.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AdRequestTest {
    /**
     * Port 0 lets the system pick a free port, which the tests then read back from server.port;
     * the server is set up with the single placement 1001.
     */
    private val server = StandInServer(port = 0, placements = setOf("1001")).apply { start() }

    @After
    fun tearDown() = server.stop()

    /**
     * Arguments are positional, and the floor in fifth place is the only one the tests vary; every
     * request carries the id req-1.
     */
    private fun params(placement: String, floor: Int) = GenerateBidRequestUseCase.GenerateBidRequestParams(
        AdUnit.RequestType.REWARDED, "req-1", PlacementId(placement), 500, floor, ConnectionState.CONNECTED,
        0.0, 0.0, 1080, 1920, 2f, null, null, null,
    )

    @Test
    fun generatedRequestGetsAVastAdFromTheServer() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Consent goes into the default shared preferences file, named after the package with a
        // _preferences suffix. No TCF string is stored, so tcfConsent is expected to stay null.
        context.getSharedPreferences("${context.packageName}_preferences", 0).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABUSPrivacy_String", "1YNN").commit()
        val app = AppComponent(context, "4242", "http://127.0.0.1:${server.port}/")

        val request = (app.generateBidRequestUseCase(params("1001*2", 0)) as Success).value
        assertEquals(true, request.regulations.gdprApplies)
        assertEquals("1YNN", request.regulations.usPrivacy)
        assertNull(request.regulations.tcfConsent)
        // The REWARDED request type becomes the lower-case adType rewarded.
        assertEquals("rewarded", request.placement.adType)

        val bid = (app.makeBidRequestUseCase(MakeBidRequestUseCase.MakeBidRequestParams(request, PlacementId("1001"), 0)) as Success).value
        val ad = AdInfo(bid.vast)
        assertTrue(ad.adm.contains("href=\"http://"))
        // The tracking payload is expected to echo the request id req-1.
        assertTrue(ad.trackingEventPayload.contains("req-1"))
        assertEquals(StandInServer.AUDIO_DURATION_MS, ad.durationMs)
        assertTrue(ad.audioUrl.endsWith(".wav") && ad.imageUrl!!.contains(".png") && ad.clickThroughUrl != null)
        assertEquals("standin-verifier", ad.verifications.single().vendor)
        // The transaction id comes from the response headers, not from the VAST.
        assertNotNull((app.placementConfigParser.parse(bid.headers) as Success).value.transactionId)

        // No ad when the floor is above every price.
        val high = params("1001", 99_999)
        val data = (app.generateBidRequestUseCase(high) as Success).value
        // When no ad is available the result is a Failure carrying the HTTP code, not a Success
        // with an empty VAST.
        val failure = app.makeBidRequestUseCase(MakeBidRequestUseCase.MakeBidRequestParams(data, high.placementId, 0))
        assertEquals(204, ((failure as Failure).error as ApiError.ServerError).code)
    }

    @Test
    fun vastThatDoesNotParseGivesAnEmptyAd() {
        // The document never closes, so parsing fails and adm and the verification list fall back
        // to empty.
        val broken = AdInfo("<VAST><Ad>")
        assertEquals("", broken.adm)
        assertTrue(broken.verifications.isEmpty())
        // Worked example: 0 h, 1 min and 5.5 s give (0*3600 + 1*60)*1000 + 5500 = 65,500 ms; the
        // half second survives because seconds are parsed as a Double.
        assertEquals(65_500L, AdInfo("<VAST><Duration>00:01:05.5</Duration></VAST>").durationMs)
    }
}
