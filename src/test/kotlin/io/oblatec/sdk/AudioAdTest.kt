/*
 * Drives the public audio ad API, OblatecSDK and OblatecAdManager, under Robolectric against a
 * local ad server. Units are created on a test activity and loaded over IO threads. They are shown
 * into the window's decor view, and their listener callbacks are recorded as strings. Time moves
 * only when the test idles the main looper, so play(ms) is what advances audio, popup countdowns
 * and ad lifetimes. Every unit id is recorded so that tearDown can destroy it.
 */
package io.oblatec.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import io.oblatec.internal.util.distinctUntilChanged
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.stubs.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AudioAdTest {
    /**
     * Ids with a * suffix, such as icon*4, give each test its own unit id; the landing URL check
     * below expects the server to see only the part before the *.
     */
    private val server = StandInServer(port = 0, placements = setOf("icon", "banner", "rew", "solo"), audioOnly = setOf("solo"))
    private lateinit var activity: Activity
    /**
     * Shown ads are added to the decor view, which is why later checks read its last children.
     */
    private val root get() = activity.window.decorView as ViewGroup
    private val audioManager get() = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Unit ids created by the current test, destroyed in tearDown.
     */
    private val created = mutableListOf<String>()

    /**
     * Turns each callback into one string so that tests can compare whole callback sequences;
     * impressions keeps the full data for field checks.
     */
    private class Recorder : AdListener {
        val events = mutableListOf<String>()
        val impressions = mutableListOf<ImpressionData>()
        override fun onAvailabilityChanged(isAvailable: Boolean) { events += "available:$isAvailable" }
        override fun onImpression(impressionData: ImpressionData) { impressions += impressionData; events += "impression" }
        override fun onClick() { events += "click" }
        override fun onReward() { events += "reward" }
        override fun onClose(closeReason: AdUnit.CloseReason) { events += "close:$closeReason" }
    }

    @Before
    fun setUp() {
        // The host's part: Robolectric's MediaPlayer plays every stand-in audio as 1 s long.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        server.start()
        // serverUrl is set before initialize so that the SDK starts against the local server.
        OblatecSDK.serverUrl = "http://127.0.0.1:${server.port}/"
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        OblatecSDK.initialize(activity.applicationContext, "1234")
        // Initialization finishes asynchronously, so the looper is idled until isInitialized
        // reports true.
        waitFor("initialize") { OblatecSDK.isInitialized() }
    }

    @After
    fun tearDown() {
        // Units outlive a test in the facade: none may go on playing into the next.
        created.forEach(OblatecAdManager::destroyAdUnit)
        // A short idle lets the work posted by destroyAdUnit run before the server goes away.
        play(100)
        server.stop()
    }

    // Runs the main looper while IO threads answer.
    private fun waitFor(what: String, condition: () -> Boolean) {
        // The limit is ten seconds of wall-clock time. Each loop runs 200 ms of looper time but
        // sleeps only 20 ms, so waiting also moves the ad clock forward.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Each pass runs 200 ms of main-looper work so that results posted from IO threads get
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    /**
     * The listener is attached before any looper idling, so the available:true posted when loading
     * ends still reaches it.
     */
    private fun create(id: String, create: (Activity, String) -> Unit) = Recorder().also {
        create(activity, id)
        created += id
        OblatecAdManager.setAudioListener(id, it)
    }

    /**
     * Advances the main looper's clock by ms and runs everything due in that span; this is the
     * only way playback, timers and lifetimes move.
     */
    private fun play(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A unit created, set up, loaded and shown; returns its recorder and the shown view. */
    private fun shown(id: String, create: (Activity, String) -> Unit, setUp: () -> Unit = {}): Pair<Recorder, ViewGroup> {
        val recorder = create(id, create)
        setUp()
        waitFor("load") { OblatecAdManager.isAdAvailable(id) }
        OblatecAdManager.showAd(id)
        // showAd is expected to add the ad's view synchronously, as the decor view's last child.
        return recorder to root.getChildAt(root.childCount - 1) as ViewGroup
    }

    private fun ViewGroup.children() = (0 until childCount).map(::getChildAt)

    /**
     * Buttons are found by their label, X for close and i for the action button; first throws if
     * no child matches.
     */
    private fun ViewGroup.button(label: String) = children().first { (it as? TextView)?.text == label }

    /** A rewarded ad shown with the music muted, so it waits behind the low-volume popup. */
    private fun behindPopup(id: String, create: (Activity, String) -> Unit, setUp: () -> Unit = {}): Pair<Recorder, PopupWindow> {
        // The volume is lowered before shown() calls showAd, so the show meets a muted stream.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val recorder = shown(id, create, setUp).first
        // latestPopupWindow is the most recent popup Robolectric recorded, here the one that
        // showAd opened.
        return recorder to shadowOf(activity.application).latestPopupWindow
    }

    @Test
    fun iconAndBannerShowWherePlacedPlayToTheEndAndClose() {
        val icon = create("icon", OblatecAdManager::createAudioIconAd)
        val banner = create("banner", OblatecAdManager::createAudioBannerAd)
        // Position, size and tag are set while the loads are still pending; the assertions below
        // expect them to apply to the shown views.
        OblatecAdManager.setIconPosition("icon", AdPosition.IconPosition.BottomRight, 10, 20)
        OblatecAdManager.setIconSize("icon", 60)
        OblatecAdManager.setBannerPosition("banner", AdPosition.BannerPosition.TopCenter)
        OblatecAdManager.setCustomTag("icon", "tag")
        waitFor("loads") { OblatecAdManager.isAdAvailable("icon") && OblatecAdManager.isAdAvailable("banner") }

        // Child count before showing, so the two ad views are found at before and before + 1, in
        // show order.
        val before = root.childCount
        OblatecAdManager.showAd("icon")
        OblatecAdManager.showAd("banner")
        play(100)
        assertTrue(OblatecAdManager.isAnyAdPlaying())
        val iconView = root.getChildAt(before)
        val bannerView = root.getChildAt(before + 1)
        // Size 60 makes the icon 60 px wide. BottomRight with offsets 10 and 20 puts its right
        // edge 10 px inside the root and its bottom 20 px above the root's bottom.
        assertEquals(60, iconView.width)
        assertEquals(root.width - 10, iconView.right)
        assertEquals(root.height - 20, iconView.bottom)
        // The banner is 320 px wide and, at TopCenter, starts at the top edge.
        assertEquals(320, bannerView.width)
        assertEquals(0, bannerView.top)

        // 1500 ms runs past the one-second audio, so both units complete and close.
        play(1500)
        // Availability turns true on load and false once shown, then comes the impression and the
        // AdCompleted close; take(4) ignores anything after that.
        val played = listOf("available:true", "available:false", "impression", "close:AdCompleted")
        assertEquals(played, icon.events.take(4))
        assertEquals(played, banner.events.take(4))
        assertEquals(AdUnit.PlacementType.AudioIconAd, icon.impressions.single().placementType)
        assertEquals("tag", icon.impressions.single().customTag)
        // Both views are removed when playback completes, so the child count returns to its
        // earlier value.
        assertEquals(before, root.childCount)
        assertFalse(OblatecAdManager.isAnyAdPlaying())
    }

    @Test
    fun closeButtonOfAPlainAdClosesAsUserClose() {
        val (icon, view) = shown("icon*4", OblatecAdManager::createAudioIconAd)
        // Closing before the one-second audio ends is reported as UserClose, not AdCompleted.
        view.button("X").performClick()
        assertEquals("close:UserClose", icon.events.last())
    }

    @Test
    fun actionButtonOpensTheClickThrough() {
        val (icon, view) = shown("icon*5", OblatecAdManager::createAudioIconAd)
        // A tap on the action button reports onClick and starts an ACTION_VIEW intent for the ad's
        // click-through URL.
        view.button("i").performClick()
        assertEquals("click", icon.events.last())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The landing URL names placement icon, not icon*5.
        assertEquals("http://127.0.0.1:${server.port}/landing?placement=icon", intent.dataString)
    }

    @Test
    fun actionButtonPositionAndProgressColourReachTheShownView() {
        // The setters run in the setUp step of shown(), after creation and before the load is
        // awaited.
        val (_, view) = shown("icon*6", OblatecAdManager::createAudioIconAd) {
            OblatecAdManager.setIconActionButtonPosition("icon*6", AdUnit.ActionButtonPosition.TopLeft)
            OblatecAdManager.setProgressBarColor("icon*6", "#FF0000")
        }
        fun gravity(v: View) = (v.layoutParams as FrameLayout.LayoutParams).gravity
        // The action button takes the requested TopLeft corner.
        assertEquals(Gravity.TOP or Gravity.LEFT, gravity(view.button("i")))
        // The close button gives the corner up.
        assertEquals(Gravity.TOP or Gravity.RIGHT, gravity(view.button("X")))
        val progressBar = view.children().single { it is ProgressBar } as ProgressBar
        // The hex string #FF0000 is expected to arrive as the progress bar's tint, equal to
        // Color.RED.
        assertEquals(Color.RED, progressBar.progressTintList!!.defaultColor)
    }

    // A frame of its own, so no slot of the test's frame holds the source.
    private fun wrappedAndDropped() = WeakReference(MutableLiveData(1).also { it.distinctUntilChanged() })

    @Test
    fun theProgressWrapperLetsADroppedLiveDataBeFreed() {
        // Only a WeakReference leaves wrappedAndDropped, so the LiveData stays reachable only
        // through whatever distinctUntilChanged attached to it.
        val source = wrappedAndDropped()
        // The collector gets up to ten chances, 50 ms apart, to free the LiveData before the
        // assertion.
        repeat(10) { if (source.get() != null) { System.gc(); Thread.sleep(50) } }
        assertNull(source.get())
    }

    @Test
    fun audioOnlyAdShowsInTheColoursGiven() {
        val (_, view) = shown("solo", OblatecAdManager::createAudioIconAd) {
            OblatecAdManager.setAudioOnlyBackgroundColor("solo", "#123456")
            OblatecAdManager.setAudioOnlyAnimationColor("solo", "#ABCDEF")
        }
        // The shown view's own background takes the audio-only background colour.
        assertEquals(Color.parseColor("#123456"), (view.background as ColorDrawable).color)
        // The animation is the one child whose class is exactly View; subclasses such as TextView
        // or ProgressBar do not match.
        val animation = view.children().single { it.javaClass == View::class.java }
        assertEquals(Color.parseColor("#ABCDEF"), (animation.background as ColorDrawable).color)
    }

    @Test
    fun isAdCachedAndIsAdPlayingFollowTheAd() {
        // The audio takes a minute to be ready to play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 60_000) }
        create("icon*7", OblatecAdManager::createAudioIconAd)
        waitFor("load") { OblatecAdManager.isAdAvailable("icon*7") }
        // The ad already counts as available after loading, but it is not cached until its audio
        // has prepared.
        assertFalse(OblatecAdManager.isAdCached("icon*7"))
        play(60_000)
        assertTrue(OblatecAdManager.isAdCached("icon*7"))
        // Cached and not playing until showAd is called.
        assertFalse(OblatecAdManager.isAdPlaying("icon*7"))
        OblatecAdManager.showAd("icon*7")
        play(100)
        assertTrue(OblatecAdManager.isAdPlaying("icon*7"))
        // isAdCached turns false once the ad starts playing.
        assertFalse(OblatecAdManager.isAdCached("icon*7"))
        play(1500)
        // 1500 ms runs past the one-second audio, so playing has ended.
        assertFalse(OblatecAdManager.isAdPlaying("icon*7"))
    }

    @Test
    fun trackingCallsReachTheServer() {
        create("rew*1", OblatecAdManager::createRewardedAudioIconAd)
        waitFor("load") { OblatecAdManager.isAdAvailable("rew*1") }
        // Each call sends one event to the server asynchronously, so the test waits for two
        // arrivals; comparing sets ignores their order.
        OblatecAdManager.trackRewardedOffer("rew*1")
        OblatecAdManager.trackAdShowBlocked("rew*1")
        waitFor("tracking") { server.trackedEvents.size == 2 }
        assertEquals(setOf("rewarded_offer", "ad_show_blocked"), server.trackedEvents.toSet())
    }

    @Test
    fun rewardedIconWaitsBehindThePopupUntilTappedThenRewards() {
        val (rewarded, popup) = behindPopup("rew*2", OblatecAdManager::createRewardedAudioIconAd)
        // For 2 s with the popup open nothing plays, which is still well inside the popup's 8 s
        // wait.
        play(2000)
        assertFalse(OblatecAdManager.isAnyAdPlaying())
        assertTrue(popup.isShowing)
        (popup.contentView as FrameLayout).getChildAt(0).performClick()
        // Tapping the popup's first child raises the music volume above zero and lets the ad play.
        assertTrue(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)
        play(1500)
        // A rewarded ad places reward between the impression and the AdCompleted close.
        assertEquals(listOf("available:true", "available:false", "impression", "reward", "close:AdCompleted"),
            rewarded.events.take(5))
    }

    @Test
    fun skippingThePopupClosesAsUserCancelWithoutReward() {
        val (rewarded, popup) = behindPopup("rew*3", OblatecAdManager::createRewardedAudioIconAd)
        // The popup's second child is the skip control, and it is expected to be visible from the
        // start.
        val skip = (popup.contentView as FrameLayout).getChildAt(1)
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        play(100)
        // Skipping closes the ad as UserCancel, with no impression or reward before it.
        assertEquals(listOf("available:true", "available:false", "close:UserCancel"), rewarded.events.take(3))
    }

    @Test
    fun raisingTheVolumeWithTheKeysClosesThePopupAndPlays() {
        val (rewarded, popup) = behindPopup("rew*4", OblatecAdManager::createRewardedAudioIconAd)
        // The volume is raised without any tap on the popup.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        // The settings change notification is how the test announces the new volume; the popup
        // closing afterwards shows the unit reacts to it.
        activity.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        play(1500)
        assertFalse(popup.isShowing)
        assertEquals(listOf("available:true", "available:false", "impression", "reward", "close:AdCompleted"),
            rewarded.events.take(5))
    }

    @Test
    fun popupSettersGiveThePopupItsTypeAndPlace() {
        // Popup type and position are set in setUp, before showAd.
        val bannerPopup = behindPopup("rew*5", OblatecAdManager::createRewardedAudioIconAd) {
            OblatecAdManager.setRewardedPopupType("rew*5", AdUnit.PopUpType.BannerPopUp)
            OblatecAdManager.setRewardedPopupBannerPosition("rew*5", AdPosition.BannerPosition.BottomCenter)
        }.second
        // rew*6 is a banner unit yet gets an icon popup, so the popup type does not follow the
        // unit's own kind.
        val iconPopup = behindPopup("rew*6", OblatecAdManager::createRewardedAudioBannerAd) {
            OblatecAdManager.setRewardedPopupType("rew*6", AdUnit.PopUpType.IconPopUp)
            OblatecAdManager.setRewardedPopupIconPosition("rew*6", AdPosition.IconPosition.BottomRight, 10, 20)
        }.second
        // Collects the popup's width and height and its window x and y from the root view's
        // WindowManager.LayoutParams.
        fun place(popup: PopupWindow) = (popup.contentView.rootView.layoutParams as WindowManager.LayoutParams).let {
            listOf(popup.width, popup.height, it.x, it.y)
        }
        // The banner popup is 320 by 50 and centred: for a root 1080 px wide, x = (1080 - 320) / 2
        // = 380, and y = root.height - 50 puts it on the bottom edge.
        assertEquals(listOf(320, 50, (root.width - 320) / 2, root.height - 50), place(bannerPopup))
        // The icon popup is 120 by 120 at BottomRight with offsets 10 and 20, so x = root.width -
        // 130 and y = root.height - 140.
        assertEquals(listOf(120, 120, root.width - 120 - 10, root.height - 120 - 20), place(iconPopup))
    }

    @Test
    fun anAdStillBehindThePopupAtTheEndOfItsTtlClosesAsExpired() {
        // The stream is muted before creation so the later show meets the popup.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val rewarded = create("rew*7", OblatecAdManager::createRewardedAudioBannerAd)
        waitFor("load") { OblatecAdManager.isAdAvailable("rew*7") }
        // The unit's ads live 30 minutes from their load; the popup waits 8 s.
        play(30 * 60_000L - 2_000)
        // The show comes 2 s before the ad's lifetime ends, less any time waitFor already ran, so
        // the lifetime runs out well inside the popup's 8 s wait.
        OblatecAdManager.showAd("rew*7")
        play(3_000)
        // Expiry behind the popup closes the ad as AdExpired, with no impression.
        assertEquals(listOf("available:true", "available:false", "close:AdExpired"), rewarded.events.take(3))
    }

    @Test
    fun removeAndDestroyDuringPlaybackCloseAsRemovedByDev() {
        val first = create("icon*1", OblatecAdManager::createAudioIconAd)
        val second = create("icon*2", OblatecAdManager::createAudioIconAd)
        waitFor("loads") { OblatecAdManager.isAdAvailable("icon*1") && OblatecAdManager.isAdAvailable("icon*2") }
        OblatecAdManager.showAd("icon*1")
        OblatecAdManager.showAd("icon*2")
        play(100)

        // removeAd ends playback but keeps the unit, while destroyAdUnit also removes the unit;
        // both report AdRemovedByDev.
        OblatecAdManager.removeAd("icon*1")
        OblatecAdManager.destroyAdUnit("icon*2")
        play(100)
        // icon*1 still exists after removeAd, so its close event is searched for instead of being
        // taken as the last event.
        assertEquals("close:AdRemovedByDev", first.events.last { it.startsWith("close") })
        assertEquals("close:AdRemovedByDev", second.events.last())
        assertFalse(OblatecAdManager.isPlacementExist("icon*2"))
        assertTrue(OblatecAdManager.isPlacementExist("icon*1"))

        // Calls on an unknown id do not throw; each logs a warning naming the method, which the
        // test reads back from ShadowLog.
        OblatecAdManager.suspendAd("none")
        OblatecAdManager.setIconSize("none", 50)
        val warnings = ShadowLog.getLogs().filter { it.type == Log.WARN }.map { it.msg }
        assertTrue(warnings.contains("SuspendAd failed, placement doesn't exist"))
        assertTrue(warnings.contains("SetIconSize failed, placement doesn't exist"))
    }

    @Test
    fun suspendAndSdkPauseHoldPlaybackAndThePopupCountdown() {
        // With the stream muted, only the rewarded unit waits behind its popup; the plain icon
        // plays anyway, as its impression below shows.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val icon = create("icon*3", OblatecAdManager::createAudioIconAd)
        val rewarded = create("rew*3", OblatecAdManager::createRewardedAudioBannerAd)
        waitFor("loads") { OblatecAdManager.isAdAvailable("icon*3") && OblatecAdManager.isAdAvailable("rew*3") }
        OblatecAdManager.showAd("icon*3")
        OblatecAdManager.showAd("rew*3")
        // After 500 ms the icon is halfway through its one-second audio and has its impression,
        // and the popup has used 0.5 s of its 8 s.
        play(500)
        OblatecAdManager.suspendAd("icon*3")
        OblatecAdManager.suspendAd("rew*3")
        // Ten seconds is longer than both the icon's remaining audio and the popup's wait, yet
        // neither ends while suspended.
        play(10_000)
        OblatecAdManager.resumeAd("rew*3")
        // rew*3 is resumed, but the SDK-wide pause that follows at once still holds it for the
        // next 10 s.
        OblatecSDK.onPause()
        play(10_000)
        assertEquals(listOf("available:true", "available:false", "impression"), icon.events)
        assertEquals(listOf("available:true", "available:false"), rewarded.events)

        OblatecSDK.onResume()
        OblatecAdManager.resumeAd("icon*3")
        // After both holds lift, the icon finishes its remaining half second within 1000 ms.
        play(1000)
        assertEquals("close:AdCompleted", icon.events[3])
        // The popup has now run 0.5 + 1 + 7 = 8.5 s in total, past its 8 s wait, so it closes as
        // RewardedPopupTimeout; about 20 s of idling went by without counting.
        play(7000)
        assertEquals(listOf("available:true", "available:false", "close:RewardedPopupTimeout"), rewarded.events.take(3))
    }
}
