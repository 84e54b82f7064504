/*
 * Checks OblatecSDK.initialize against a StandInServer that accepts only app key 4242. A good key
 * loads the server's config, and malformed keys fail before any request. A key the server refuses
 * logs its error, and 503 answers from a MockWebServer are retried, then given up. setUp clears
 * the init flag and the logs, so each test starts uninitialized with empty logs.
 */
package io.oblatec.sdk

import android.os.Looper
import io.oblatec.internal.config.GlobalConfig
import io.oblatec.internal.initialization.SdkInitializationState
import io.oblatec.internal.network.RequestRetrier
import io.oblatec.stubs.server.StandInServer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OblatecSDKTest {
    private val server = StandInServer(port = 0, placements = setOf("1001"), appKeys = setOf("4242"))
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.start()
        OblatecSDK.serverUrl = "http://127.0.0.1:${server.port}/"
        SdkInitializationState.isInitialized = false
        ShadowLog.clear()
    }

    @After
    fun tearDown() = server.stop()

    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg?.contains(text) == true }

    /**
     * Pumps the main looper for up to 10 s and returns without failing; the caller's own
     * assertions decide the outcome.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun validKeyInitializesWithTheServersConfig() {
        OblatecSDK.initialize(context, "4242")
        awaitUntil { OblatecSDK.isInitialized() }
        assertTrue(OblatecSDK.isInitialized())
        val config = OblatecSDK.oblatecSDKCore.appComponent.configManager.globalConfig
        assertEquals(120_000, config.displayCachedIntervalMs)
        assertEquals(8_000L, config.rewardPopupTimeoutMs)
        assertEquals(0.3f, config.minRewardVolumeLevel)
        assertTrue(config.rewardInlevelPopup!!.startsWith(OblatecSDK.serverUrl))
    }

    @Test
    fun keysFailingTheLocalCheckAreRejected() {
        for (key in listOf("", "12ab")) {
            OblatecSDK.initialize(context, key)
            // There is no wait before this check, so the message must be logged during the
            // initialize call itself.
            assertTrue(logged("Invalid app key \"$key\""))
        }
        assertFalse(OblatecSDK.isInitialized())
    }

    @Test
    fun keyTheServerRefusesLogsItsMessage() {
        OblatecSDK.initialize(context, "777")
        awaitUntil { logged("initialization failed") }
        // "777" is all digits and passes the local check, but the server knows only "4242" and
        // answers 401 with this message.
        assertTrue(logged("App key \"777\" is not registered"))
        assertFalse(OblatecSDK.isInitialized())
    }

    @Test
    fun serverErrorsAreRetriedAsConfiguredThenGivenUp() {
        val failing = MockWebServer()
        repeat(10) {
            failing.enqueue(MockResponse().setResponseCode(503).setBody("""{"error_code":503,"error":"maintenance"}"""))
        }
        failing.start()
        OblatecSDK.serverUrl = failing.url("/").toString()
        OblatecSDK.initialize(context, "4242")
        awaitUntil { logged("initialization failed") }
        // No config ever loads here, so the default GlobalConfig's "config" entry sets the count:
        // with N retries, N + 1 requests arrive, and the ten queued 503s must cover them.
        val retries = GlobalConfig().requestRetries.first { it.name == RequestRetrier.CONFIG }.retries
        assertEquals(1 + retries, failing.requestCount)
        assertTrue(logged("maintenance"))
        assertFalse(OblatecSDK.isInitialized())
        failing.shutdown()
    }
}
