/*
 * Runs the banner side of OblatecAdManager end to end against a StandInServer on loopback under
 * Robolectric. Each test creates banners in an activity's layout, loads and shows them, then
 * checks the listener callbacks, logs, views and bid requests. Robolectric's WebView renders
 * nothing and its main looper moves only when told, so helpers fake the page finishing and pump
 * the looper while IO threads answer. initialize must run first in every test, because it sets the
 * activity, container and server the other helpers use.
 */
package io.oblatec.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import io.oblatec.internal.initialization.SdkInitializationState
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.sdk.displaybanner.listener.DisplayListener
import io.oblatec.sdk.displaybanner.listener.LoadFailReason
import io.oblatec.stubs.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DisplayBannerAdTest {
    companion object {
        // OblatecAdManager keeps the first app component it sees, so every test serves on one port.
        private var port = 0
    }

    private lateinit var server: StandInServer
    private lateinit var activity: Activity
    private lateinit var container: LinearLayout

    /**
     * Keeps callbacks as strings in arrival order, so a test can compare a whole sequence such as
     * listOf("loaded", "shown"). Impressions go to their own list with their data and never appear
     * in events, and a load failure keeps its reason, as in "failed:NoAvailableAd".
     */
    private class Recorder : DisplayListener {
        val events = mutableListOf<String>()
        val impressions = mutableListOf<ImpressionData>()
        override fun onLoaded() { events += "loaded" }
        override fun onLoadFailed(reason: LoadFailReason) { events += "failed:$reason" }
        override fun onShown() { events += "shown" }
        override fun onShowFailed(message: String) { events += "showFailed" }
        override fun onImpression(data: ImpressionData) { impressions += data }
        override fun onClicked() { events += "clicked" }
    }

    /**
     * OblatecSDK is one object for the whole JVM, so resuming it clears a pause a test left behind
     * before the server goes away.
     */
    @After
    fun tearDown() {
        OblatecSDK.onResume()
        server.stop()
    }

    private fun initialize() {
        // Other test classes in this JVM may have initialized the SDK already.
        SdkInitializationState.isInitialized = false
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(container)
        assertNull(OblatecAdManager.createDisplayBannerAd(activity, "abc*1"))
        // In the first test port is 0, so the server binds a free port. Storing it back makes
        // every later test bind that same port.
        server = StandInServer(port = port, placements = setOf("abc")).apply { start() }
        port = server.port
        OblatecSDK.serverUrl = "http://127.0.0.1:$port/"
        OblatecSDK.initialize(activity.applicationContext, "1234")
        waitFor("initialize") { OblatecSDK.isInitialized() }
    }

    /**
     * The listener and the "tag-<id>" custom tag are set before any load, so this placement's
     * every callback and impression is recorded. The full-width, 100 px row gives the banner a
     * visible area in the activity.
     */
    private fun banner(id: String, recorder: Recorder): ViewGroup {
        val view = OblatecAdManager.createDisplayBannerAd(activity, id) as ViewGroup
        container.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100))
        OblatecAdManager.setDisplayListener(id, recorder)
        OblatecAdManager.setCustomTag(id, "tag-$id")
        return view
    }

    // Robolectric's WebView loads nothing, so the host reports the page as finished.
    private fun finishPage(banner: ViewGroup) {
        shadowOf(webView(banner)).webViewClient.onPageFinished(webView(banner), null)
    }

    // The host's part: run the main looper while the clock moves faster than real time, so IO
    // threads answer and the 1 s viewability check sees the time pass.
    private fun runUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        // Each pass moves the looper clock by 200 ms but sleeps only 50 ms, so simulated time runs
        // about four times faster than real time. With a 2 500 ms timeout that is at most about 50
        // passes, roughly 10 s of looper time.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
        // A last idle runs whatever the final pass posted, and the condition is read again so a
        // caller can also assert it stayed false.
        shadowOf(Looper.getMainLooper()).idle()
        return condition()
    }

    private fun waitFor(what: String, condition: () -> Boolean) =
        assertTrue("timed out: $what", runUntil(10_000, condition))

    private fun warned(text: String) = ShadowLog.getLogs().any { it.type == Log.WARN && it.msg.contains(text) }

    private fun webView(banner: ViewGroup) = banner.getChildAt(0) as WebView

    /** A banner created, loaded and shown until its impression. */
    private fun shown(id: String): Pair<Recorder, ViewGroup> {
        val recorder = Recorder()
        val view = banner(id, recorder)
        OblatecAdManager.loadAd(id)
        waitFor("load") { recorder.events == listOf("loaded") }
        OblatecAdManager.showAd(id)
        // Running the main looper lets the work showAd posts reach the WebView before its page is
        // reported finished.
        shadowOf(Looper.getMainLooper()).idle()
        finishPage(view)
        waitFor("impression") { recorder.impressions.isNotEmpty() }
        return recorder to view
    }

    private fun tap(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun createGivesOneViewPerPlacementAndActivity() {
        initialize()
        val view = banner("abc*1", Recorder())
        assertSame(view, OblatecAdManager.createDisplayBannerAd(activity, "abc*1"))
        assertTrue(OblatecAdManager.isPlacementExist("abc*1"))
    }

    @Test
    fun loadReportsLoadedOrNoAvailableAd() {
        initialize()
        // "abc*2" has base ID "abc", which the server bids on; "zzz" is unknown to it, gets a 204
        // and is reported as NoAvailableAd. Both loads run at once, and the wait ends when each
        // has one callback.
        val recorders = listOf("abc*2", "zzz").associateWith { Recorder().also { r -> banner(it, r) } }
        recorders.keys.forEach(OblatecAdManager::loadAd)
        waitFor("loads") { recorders.values.all { it.events.isNotEmpty() } }
        assertEquals(listOf("loaded"), recorders.getValue("abc*2").events)
        assertEquals(listOf("failed:NoAvailableAd"), recorders.getValue("zzz").events)
        assertTrue(OblatecAdManager.isAdAvailable("abc*2"))
    }

    @Test
    fun showFailsWithoutABannerOrALoadedAd() {
        initialize()
        OblatecAdManager.showAd("never")
        assertTrue(warned("showAd failed, placementID: never has not been created"))
        val recorder = Recorder()
        banner("abc*3", recorder)
        // This banner exists but was never loaded, so its own listener gets onShowFailed.
        OblatecAdManager.showAd("abc*3")
        waitFor("show failure") { recorder.events == listOf("showFailed") }
        assertTrue(warned("no ad is loaded"))
    }

    @Test
    fun shownAdReportsItsImpressionWithTheTagAndIsUsedUp() {
        initialize()
        val (recorder, _) = shown("abc*4")
        assertEquals(listOf("loaded", "shown"), recorder.events)
        // The impression carries the tag set in banner and the base placement ID, without the "*4"
        // instance suffix.
        assertEquals("tag-abc*4", recorder.impressions.single().customTag)
        assertEquals("abc", recorder.impressions.single().placementId)
        assertFalse(OblatecAdManager.isAdAvailable("abc*4"))
    }

    @Test
    fun tappedHttpLinkIsAClickThatOpensTheUrl() {
        initialize()
        val (recorder, view) = shown("abc*5")
        val client = shadowOf(webView(view)).webViewClient
        // A market: link is not taken over and records no click, which is why the list below holds
        // only one "clicked".
        assertFalse(client.shouldOverrideUrlLoading(webView(view), tap("market://details?id=x")))
        assertTrue(client.shouldOverrideUrlLoading(webView(view), tap("https://example.com/x")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("loaded", "shown", "clicked"), recorder.events)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/x", intent.dataString)
    }

    @Test
    fun removeAdHidesTheAdAndKeepsTheUnitForTheNextOne() {
        initialize()
        val (recorder, view) = shown("abc*6")
        OblatecAdManager.removeAd("abc*6")
        shadowOf(Looper.getMainLooper()).idle()
        // removeAd only hides the WebView; the placement and its listener stay, so the next load
        // and show reach the same recorder.
        assertEquals(View.GONE, webView(view).visibility)
        OblatecAdManager.loadAd("abc*6")
        waitFor("reload") { recorder.events.size == 3 }
        OblatecAdManager.showAd("abc*6")
        shadowOf(Looper.getMainLooper()).idle()
        finishPage(view)
        waitFor("second show") { recorder.events.size == 4 }
        assertEquals(listOf("loaded", "shown", "loaded", "shown"), recorder.events)
    }

    @Test
    fun destroyAdUnitDropsTheUnitAndEmptiesItsView() {
        initialize()
        val view = banner("abc*7", Recorder())
        OblatecAdManager.destroyAdUnit("abc*7")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(OblatecAdManager.isPlacementExist("abc*7"))
        assertEquals(0, view.childCount)
    }

    @Test
    fun adapterInformationReachesTheBidRequest() {
        initialize()
        val recorder = Recorder()
        banner("abc*8", recorder)
        // Set before loadAd, so the values go into that load's bid request under the keys checked
        // below.
        OblatecAdManager.setAdapterInformation("abc*8", "mediation", "2.0", "3.1")
        OblatecAdManager.loadAd("abc*8")
        waitFor("load") { recorder.events.isNotEmpty() }
        val application = server.bidRequests.single().getAsJsonObject("application")
        assertEquals(listOf("mediation", "2.0", "3.1"),
            listOf("mediation_platform", "mediation_version", "adapter_version").map { application.get(it).asString })
    }

    @Test
    fun sdkPauseHoldsTheImpressionUntilResume() {
        initialize()
        val recorder = Recorder()
        val view = banner("abc*9", recorder)
        OblatecAdManager.loadAd("abc*9")
        waitFor("load") { recorder.events == listOf("loaded") }

        OblatecSDK.onPause()
        OblatecAdManager.showAd("abc*9")
        shadowOf(Looper.getMainLooper()).idle()
        finishPage(view)
        // 2.5 s of real time is up to about 10 s of looper time, well past the 1 s viewability
        // check, yet no impression may arrive while paused.
        assertFalse(runUntil(2_500) { recorder.impressions.isNotEmpty() })

        OblatecSDK.onResume()
        waitFor("impression") { recorder.impressions.isNotEmpty() }
        assertEquals(listOf("loaded", "shown"), recorder.events)
    }
}
