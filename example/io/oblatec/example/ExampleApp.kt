/*
 * The example host app: one screen that starts the SDK, places the display banners and audio ads
 * it is given and calls the facade's jobs, printing every listener callback and result. Robolectric
 * is its device; `bash example/run.sh` starts it (see the README). It does the host's part only:
 * it runs the main looper and the clock, reports the web view's page loads, which Robolectric's
 * WebView does not, gives Robolectric's MediaPlayer the length of each audio, and taps a link.
 */
package io.oblatec.example

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import io.oblatec.sdk.AdListener
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.OblatecAdManager
import io.oblatec.sdk.OblatecSDK
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.sdk.displaybanner.listener.DisplayListener
import io.oblatec.sdk.displaybanner.listener.LoadFailReason
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * The whole host app runs as this one JUnit test. Each setting comes from a system property named
 * example.<name>, and the main looper stays paused until run or waitFor moves its clock forward.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * An unset or empty property falls back to the default, so passing -Dexample.appKey= with no
     * value still gives "1234".
     */
    private fun arg(name: String, default: String) = System.getProperty("example.$name")?.takeIf { it.isNotEmpty() } ?: default
    /**
     * Pieces are split on commas and empty ones are dropped, so "abc*1,,abc*2," gives the two ids
     * abc*1 and abc*2.
     */
    private fun list(name: String, default: String) = arg(name, default).split(",").filter { it.isNotEmpty() }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task posted or delayed
     * into that window. No real time passes here.
     */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each round moves the looper forward 100 ms and then sleeps 20 ms of real time, so the SDK's
     * background threads, such as network calls, can finish. The 15 s deadline is measured on the
     * wall clock, not the looper's clock, and check throws IllegalStateException when it runs out.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "gave up waiting for $what" }
            run(100)
            Thread.sleep(20)
        }
    }

    private fun result(call: String, value: Any?) = println("[app] $call -> $value")

    /**
     * Holds the ids whose ad is ready. The display listener only ever adds to it, while the audio
     * listener adds or removes an id as availability changes, so an audio id can leave the set
     * again.
     */
    private val loaded = mutableSetOf<String>()
    /**
     * Holds the display ids that have had at least one impression.
     */
    private val impressions = mutableSetOf<String>()

    /**
     * Runs the session in a fixed order: initialize, then display banners from load to show,
     * impression and click, then audio ads from setup to playback, then calls on an unknown id,
     * and last the teardown of every id.
     */
    @Test
    fun main() {
        // Sends android.util.Log output to stdout, so the SDK's log lines appear between the app's
        // [app] lines.
        ShadowLog.stream = System.out
        // Every MediaPlayer data source reports a duration of audioMs (3000 ms by default) and no
        // preparation delay. The later run(4000) calls are longer than that default, so a clip can
        // finish within them.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(arg("audioMs", "3000").toInt(), 0) }
        // setup() takes the activity through create, start and resume, so it is in the resumed
        // state when the SDK receives it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The device's media volume, up, so the rewarded ad plays without the low-volume popup.
        val audioManager = activity.getSystemService(AudioManager::class.java)!!
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        // The banners are stacked in creation order, so child i of screen holds banners[i]. The
        // show loop and the tap on child 0 depend on this.
        val screen = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(screen)

        // Keeps the SDK's own serverUrl unless example.server is given.
        OblatecSDK.serverUrl = arg("server", OblatecSDK.serverUrl)
        OblatecSDK.initialize(activity.applicationContext, arg("appKey", "1234"))
        waitFor("initialization") { OblatecSDK.isInitialized() }
        result("OblatecSDK.isInitialized()", OblatecSDK.isInitialized())

        val banners = list("banners", "abc*1,abc*2")
        for (id in banners) {
            val view = OblatecAdManager.createDisplayBannerAd(activity, id)
            result("createDisplayBannerAd($id)", view)
            screen.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            OblatecAdManager.setDisplayListener(id, bannerListener(id))
            OblatecAdManager.setCustomTag(id, "${arg("tag", "example")}-$id")
            OblatecAdManager.setAdapterInformation(id, "example-mediation", "1.0", "1.0")
            OblatecAdManager.loadAd(id)
        }
        waitFor("banners") { loaded.containsAll(banners) }
        result("isAdAvailable(${banners.first()})", OblatecAdManager.isAdAvailable(banners.first()))
        for (id in banners) {
            OblatecAdManager.showAd(id)
            // banners.indexOf(id) is the child index because the views were added in the same
            // order as the list.
            val webView = findWebView(screen.getChildAt(banners.indexOf(id)) as ViewGroup)
            // The 100 ms lets the coroutine started by showAd put the ad into the web view before
            // the page-finished call is made.
            run(100)
            shadowOf(webView).webViewClient.onPageFinished(webView, null)
        }
        waitFor("banner impressions") { impressions.containsAll(banners) }
        // The user taps the first banner's link.
        findWebView(screen.getChildAt(0) as ViewGroup).let { webView ->
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, linkTap(arg("link", "https://example.com/")))
        }
        // Gives the click handling, which runs on the main looper, time to print onClicked.
        run(100)

        val icon = arg("icon", "icon")
        val banner = arg("audioBanner", "banner")
        val rewarded = arg("rewarded", "rew")
        OblatecAdManager.createAudioIconAd(activity, icon)
        OblatecAdManager.createAudioBannerAd(activity, banner)
        OblatecAdManager.createRewardedAudioIconAd(activity, rewarded)
        // All three audio units get the same listener, tag and colours. Their position and popup
        // settings follow per unit.
        for (id in listOf(icon, banner, rewarded)) {
            OblatecAdManager.setAudioListener(id, audioListener(id))
            OblatecAdManager.setCustomTag(id, "${arg("tag", "example")}-$id")
            OblatecAdManager.setProgressBarColor(id, arg("progressColor", "#FF9800"))
            OblatecAdManager.setAudioOnlyBackgroundColor(id, arg("backgroundColor", "#212121"))
            OblatecAdManager.setAudioOnlyAnimationColor(id, arg("animationColor", "#4CAF50"))
        }
        val iconPosition = AdPosition.IconPosition.valueOf(arg("iconPosition", "BottomRight"))
        OblatecAdManager.setIconPosition(icon, iconPosition, arg("iconX", "10").toInt(), arg("iconY", "10").toInt())
        OblatecAdManager.setIconSize(icon, arg("iconSize", "80").toInt())
        OblatecAdManager.setIconActionButtonPosition(icon, AdUnit.ActionButtonPosition.valueOf(arg("actionButton", "TopRight")))
        OblatecAdManager.setBannerPosition(banner, AdPosition.BannerPosition.valueOf(arg("bannerPosition", "TopCenter")))
        OblatecAdManager.setRewardedPopupType(rewarded, AdUnit.PopUpType.IconPopUp)
        OblatecAdManager.setRewardedPopupIconPosition(rewarded, iconPosition, 10, 10)
        OblatecAdManager.setRewardedPopupBannerPosition(rewarded, AdPosition.BannerPosition.BottomCenter)
        // Ends only when all three audio ids are in loaded at the same moment, because an
        // availability of false removes an id again.
        waitFor("audio ads") { loaded.containsAll(listOf(icon, banner, rewarded)) }
        result("isAdCached($icon)", OblatecAdManager.isAdCached(icon))
        OblatecAdManager.trackRewardedOffer(rewarded)

        OblatecAdManager.showAd(icon)
        run(500)
        // The icon ad's view is taken to be the decor view's last child once the 500 ms has run.
        result("colours of $icon's view", painted((activity.window.decorView as ViewGroup).let { it.getChildAt(it.childCount - 1) as ViewGroup }))
        result("isAdPlaying($icon)", OblatecAdManager.isAdPlaying(icon))
        OblatecAdManager.suspendAd(icon)
        run(100)
        result("isAnyAdPlaying() after suspendAd", OblatecAdManager.isAnyAdPlaying())
        result("isAdPlaying($icon) after suspendAd", OblatecAdManager.isAdPlaying(icon))
        OblatecAdManager.resumeAd(icon)
        // The 4000 ms is longer than the default 3000 ms audio, so the resumed icon ad can play to
        // its end before the rewarded ad starts.
        run(4000)
        OblatecAdManager.showAd(rewarded)
        run(4000)
        OblatecAdManager.trackAdShowBlocked(banner)
        // Ends once the audio banner's id is back in loaded, which happens when its listener next
        // reports that it is available.
        waitFor("a new banner audio ad") { banner in loaded }
        OblatecAdManager.showAd(banner)
        run(500)
        result("isAnyAdPlaying()", OblatecAdManager.isAnyAdPlaying())
        OblatecAdManager.removeAd(banner)
        run(500)

        // This id is never created, so the calls below show how the facade handles an unknown
        // placement. Only the isAdAvailable result is printed.
        val unknown = arg("unknown", "never-created")
        OblatecAdManager.loadAd(unknown)
        OblatecAdManager.showAd(unknown)
        OblatecAdManager.removeAd(unknown)
        result("isAdAvailable($unknown)", OblatecAdManager.isAdAvailable(unknown))
        // destroyAdUnit is also called for the unknown id. The last print checks whether the first
        // banner's placement still exists afterwards.
        for (id in banners + listOf(icon, banner, rewarded, unknown)) OblatecAdManager.destroyAdUnit(id)
        run(500)
        result("isPlacementExist(${banners.first()}) after destroyAdUnit", OblatecAdManager.isPlacementExist(banners.first()))
    }

    // The colours of a view's plain background and its plain child views' (an audio-only ad's animation).
    private fun painted(view: ViewGroup): List<String> =
        (listOf<View>(view) + (0 until view.childCount).map(view::getChildAt).filter { it.javaClass == View::class.java })
            .mapNotNull { (it.background as? ColorDrawable)?.color }.map { String.format("#%06X", it and 0xFFFFFF) }

    /**
     * Searches only the group's direct children. first throws NoSuchElementException when none of
     * them is a WebView.
     */
    private fun findWebView(group: ViewGroup): WebView =
        (0 until group.childCount).map { group.getChildAt(it) }.first { it is WebView } as WebView

    /**
     * A main-frame GET with a user gesture and no redirect, which is what a real tap on a link
     * reports.
     */
    private fun linkTap(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun bannerListener(id: String) = object : DisplayListener {
        override fun onLoaded() = println("[display $id] loaded").also { loaded += id }
        override fun onLoadFailed(reason: LoadFailReason) = println("[display $id] load failed: $reason")
        override fun onShown() = println("[display $id] shown")
        override fun onShowFailed(message: String) = println("[display $id] show failed: $message")
        override fun onImpression(data: ImpressionData) = println("[display $id] impression: $data").also { impressions += id }
        override fun onClicked() = println("[display $id] clicked")
    }

    /**
     * The id is added to loaded on true and removed on false, so loaded follows the unit's current
     * availability rather than a one-time load.
     */
    private fun audioListener(id: String) = object : AdListener {
        override fun onAvailabilityChanged(isAvailable: Boolean) =
            println("[audio $id] available: $isAvailable").also { if (isAvailable) loaded += id else loaded -= id }
        override fun onImpression(impressionData: ImpressionData) = println("[audio $id] impression: $impressionData")
        override fun onClick() = println("[audio $id] clicked")
        override fun onReward() = println("[audio $id] rewarded")
        override fun onClose(closeReason: AdUnit.CloseReason) = println("[audio $id] closed: $closeReason")
    }
}
