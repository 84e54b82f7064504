package io.oblatec.sdk

import android.app.Activity
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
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
        server = StandInServer(port = port, placements = setOf("abc")).apply { start() }
        port = server.port
        OblatecSDK.serverUrl = "http://127.0.0.1:$port/"
        OblatecSDK.initialize(activity.applicationContext, "1234")
        waitFor("initialize") { OblatecSDK.isInitialized() }
    }

    private fun banner(id: String, recorder: Recorder): ViewGroup {
        val view = OblatecAdManager.createDisplayBannerAd(activity, id) as ViewGroup
        container.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100))
        OblatecAdManager.setDisplayListener(id, recorder)
        OblatecAdManager.setCustomTag(id, "tag-$id")
        return view
    }

    // Robolectric's WebView loads nothing, so the host reports the page as finished.
    private fun finishPage(banner: ViewGroup) {
        val webView = banner.getChildAt(0) as WebView
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
    }

    // The host's part: run the main looper while the clock moves faster than real time, so IO
    // threads answer and the 1 s viewability check sees the time pass.
    private fun runUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return condition()
    }

    private fun waitFor(what: String, condition: () -> Boolean) =
        assertTrue("timed out: $what", runUntil(10_000, condition))

    private fun warned(text: String) = ShadowLog.getLogs().any { it.type == Log.WARN && it.msg.contains(text) }

    @Test
    fun twoBannersLoadShowAndReportImpressionsWithTheirTags() {
        initialize()
        OblatecAdManager.showAd("never")
        assertTrue(warned("showAd failed, placementID: never has not been created"))

        val ids = listOf("abc*1", "abc*2", "zzz")
        val recorders = ids.associateWith { Recorder() }
        val views = ids.associateWith { banner(it, recorders.getValue(it)) }

        OblatecAdManager.showAd("abc*1")
        waitFor("show failure") { recorders.getValue("abc*1").events == listOf("showFailed") }
        assertTrue(warned("no ad is loaded"))
        recorders.getValue("abc*1").events.clear()

        ids.forEach { OblatecAdManager.loadAd(it) }
        waitFor("loads") { recorders.values.all { it.events.isNotEmpty() } }
        assertEquals(listOf("failed:NoAvailableAd"), recorders.getValue("zzz").events)

        val banners = listOf("abc*1", "abc*2")
        banners.forEach { OblatecAdManager.showAd(it) }
        shadowOf(Looper.getMainLooper()).idle()
        banners.forEach { finishPage(views.getValue(it)) }
        waitFor("impressions") { banners.all { recorders.getValue(it).impressions.isNotEmpty() } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        banners.forEach { id ->
            val recorder = recorders.getValue(id)
            assertEquals(listOf("loaded", "shown"), recorder.events)
            assertEquals(listOf("tag-$id"), recorder.impressions.map { it.customTag })
            assertEquals("abc", recorder.impressions.single().placementId)
            // A shown ad is used up.
            assertFalse(OblatecAdManager.isAdAvailable(id))
        }
    }

    @Test
    fun sdkPauseHoldsTheImpressionUntilResume() {
        initialize()
        val recorder = Recorder()
        val view = banner("abc*3", recorder)
        OblatecAdManager.loadAd("abc*3")
        waitFor("load") { recorder.events == listOf("loaded") }

        OblatecSDK.onPause()
        OblatecAdManager.showAd("abc*3")
        shadowOf(Looper.getMainLooper()).idle()
        finishPage(view)
        assertFalse(runUntil(2_500) { recorder.impressions.isNotEmpty() })

        OblatecSDK.onResume()
        waitFor("impression") { recorder.impressions.isNotEmpty() }
        assertEquals(listOf("loaded", "shown"), recorder.events)
    }
}
