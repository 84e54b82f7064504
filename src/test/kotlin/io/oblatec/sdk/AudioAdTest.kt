package io.oblatec.sdk

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.stubs.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AudioAdTest {
    private val server = StandInServer(port = 0, placements = setOf("icon", "banner", "rew"))
    private lateinit var activity: Activity
    private val root get() = activity.window.decorView as ViewGroup

    private class Recorder : AdListener {
        val events = mutableListOf<String>()
        val impressions = mutableListOf<ImpressionData>()
        override fun onAvailabilityChanged(isAvailable: Boolean) { events += "available:$isAvailable" }
        override fun onImpression(impressionData: ImpressionData) { impressions += impressionData; events += "impression" }
        override fun onReward() { events += "reward" }
        override fun onClose(closeReason: AdUnit.CloseReason) { events += "close:$closeReason" }
    }

    @Before
    fun setUp() {
        // The host's part: Robolectric's MediaPlayer plays every stand-in audio as 1 s long.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        server.start()
        OblatecSDK.serverUrl = "http://127.0.0.1:${server.port}/"
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        OblatecSDK.initialize(activity.applicationContext, "1234")
        waitFor("initialize") { OblatecSDK.isInitialized() }
    }

    @After
    fun tearDown() = server.stop()

    // Runs the main looper while IO threads answer.
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    private fun create(id: String, create: (Activity, String) -> Unit) = Recorder().also {
        create(activity, id)
        OblatecAdManager.setAudioListener(id, it)
    }

    private fun play(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun iconAndBannerShowWherePlacedPlayToTheEndAndClose() {
        val icon = create("icon", OblatecAdManager::createAudioIconAd)
        val banner = create("banner", OblatecAdManager::createAudioBannerAd)
        OblatecAdManager.setIconPosition("icon", AdPosition.IconPosition.BottomRight, 10, 20)
        OblatecAdManager.setIconSize("icon", 60)
        OblatecAdManager.setBannerPosition("banner", AdPosition.BannerPosition.TopCenter)
        OblatecAdManager.setCustomTag("icon", "tag")
        waitFor("loads") { OblatecAdManager.isAdAvailable("icon") && OblatecAdManager.isAdAvailable("banner") }

        val before = root.childCount
        OblatecAdManager.showAd("icon")
        OblatecAdManager.showAd("banner")
        play(100)
        assertTrue(OblatecAdManager.isAnyAdPlaying())
        val iconView = root.getChildAt(before)
        val bannerView = root.getChildAt(before + 1)
        assertEquals(60, iconView.width)
        assertEquals(root.width - 10, iconView.right)
        assertEquals(root.height - 20, iconView.bottom)
        assertEquals(320, bannerView.width)
        assertEquals(0, bannerView.top)

        play(1500)
        val played = listOf("available:true", "available:false", "impression", "close:AdCompleted")
        assertEquals(played, icon.events.take(4))
        assertEquals(played, banner.events.take(4))
        assertEquals(AdUnit.PlacementType.AudioIconAd, icon.impressions.single().placementType)
        assertEquals("tag", icon.impressions.single().customTag)
        assertEquals(before, root.childCount)
        assertFalse(OblatecAdManager.isAnyAdPlaying())
    }

    @Test
    fun rewardedIconWaitsBehindThePopupUntilTappedThenRewards() {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val rewarded = create("rew", OblatecAdManager::createRewardedAudioIconAd)
        waitFor("load") { OblatecAdManager.isAdAvailable("rew") }
        OblatecAdManager.trackRewardedOffer("rew")
        waitFor("tracking") { server.trackedEvents == listOf("rewarded_offer") }

        OblatecAdManager.showAd("rew")
        play(2000)
        assertFalse(OblatecAdManager.isAnyAdPlaying())
        val popup = shadowOf(activity.application).latestPopupWindow
        assertTrue(popup.isShowing)
        (popup.contentView as FrameLayout).getChildAt(0).performClick()
        assertTrue(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)
        play(1500)
        assertEquals(listOf("available:true", "available:false", "impression", "reward", "close:AdCompleted"),
            rewarded.events.take(5))

        // Skipping the popup closes once, with UserCancel and no reward.
        waitFor("reload") { OblatecAdManager.isAdAvailable("rew") }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        rewarded.events.clear()
        OblatecAdManager.showAd("rew")
        play(100)
        val skip = (shadowOf(activity.application).latestPopupWindow.contentView as FrameLayout).getChildAt(1)
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        play(100)
        assertEquals(listOf("available:false", "close:UserCancel"), rewarded.events.take(2))

        // Raising the volume with the device's keys closes the popup and the ad plays.
        waitFor("reload") { OblatecAdManager.isAdAvailable("rew") }
        rewarded.events.clear()
        OblatecAdManager.showAd("rew")
        play(100)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        activity.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        play(1500)
        assertFalse(shadowOf(activity.application).latestPopupWindow.isShowing)
        assertEquals(listOf("available:false", "impression", "reward", "close:AdCompleted"), rewarded.events.take(4))
    }

    @Test
    fun removeAndDestroyDuringPlaybackCloseAsRemovedByDev() {
        val first = create("icon*1", OblatecAdManager::createAudioIconAd)
        val second = create("icon*2", OblatecAdManager::createAudioIconAd)
        waitFor("loads") { OblatecAdManager.isAdAvailable("icon*1") && OblatecAdManager.isAdAvailable("icon*2") }
        OblatecAdManager.showAd("icon*1")
        OblatecAdManager.showAd("icon*2")
        play(100)

        OblatecAdManager.removeAd("icon*1")
        OblatecAdManager.destroyAdUnit("icon*2")
        play(100)
        assertEquals("close:AdRemovedByDev", first.events.last { it.startsWith("close") })
        assertEquals("close:AdRemovedByDev", second.events.last())
        assertFalse(OblatecAdManager.isPlacementExist("icon*2"))
        assertTrue(OblatecAdManager.isPlacementExist("icon*1"))

        OblatecAdManager.suspendAd("none")
        OblatecAdManager.setIconSize("none", 50)
        val warnings = ShadowLog.getLogs().filter { it.type == Log.WARN }.map { it.msg }
        assertTrue(warnings.contains("SuspendAd failed, placement doesn't exist"))
        assertTrue(warnings.contains("SetIconSize failed, placement doesn't exist"))
    }

    @Test
    fun suspendAndSdkPauseHoldPlaybackAndThePopupCountdown() {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val icon = create("icon*3", OblatecAdManager::createAudioIconAd)
        val rewarded = create("rew*3", OblatecAdManager::createRewardedAudioBannerAd)
        waitFor("loads") { OblatecAdManager.isAdAvailable("icon*3") && OblatecAdManager.isAdAvailable("rew*3") }
        OblatecAdManager.showAd("icon*3")
        OblatecAdManager.showAd("rew*3")
        play(500)
        OblatecAdManager.suspendAd("icon*3")
        OblatecAdManager.suspendAd("rew*3")
        play(10_000)
        OblatecAdManager.resumeAd("rew*3")
        OblatecSDK.onPause()
        play(10_000)
        assertEquals(listOf("available:true", "available:false", "impression"), icon.events)
        assertEquals(listOf("available:true", "available:false"), rewarded.events)

        OblatecSDK.onResume()
        OblatecAdManager.resumeAd("icon*3")
        play(1000)
        assertEquals("close:AdCompleted", icon.events[3])
        play(7000)
        assertEquals(listOf("available:true", "available:false", "close:RewardedPopupTimeout"), rewarded.events.take(3))
    }
}
