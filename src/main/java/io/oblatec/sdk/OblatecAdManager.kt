/*
 * Keeps a registry of ad placements keyed by placement ID and exposes it as static entry points.
 * Audio placements live in one map as AdUnit objects; display banners live in a second map, are
 * built by an injected factory, and are only read or changed while holding bannerAdLock. Most
 * calls that serve both kinds look in the audio map first and fall back to the banner map, so an
 * ID present in both resolves to the audio unit. Creating a placement again from the same activity
 * reuses the existing unit, while a different activity replaces it. Destruction is not immediate:
 * it is launched as a coroutine on the SDK main-thread dispatcher.
 */
package io.oblatec.sdk

import android.app.Activity
import android.view.View

import androidx.annotation.GuardedBy

import io.oblatec.internal.mediation.AdapterInformation
import io.oblatec.internal.banner.DisplayBannerAdUnit
import io.oblatec.internal.banner.DisplayBannerFactory
import io.oblatec.internal.error.AdType
import io.oblatec.internal.initialization.SdkInitializationState
import io.oblatec.internal.logging.AppLogger
import io.oblatec.sdk.displaybanner.listener.DisplayListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object OblatecAdManager {
    /**
     * Audio units keyed by the placement ID exactly as passed in; unlike banners, no '*' suffix is
     * stripped, so "home*1" and "home*2" are unrelated entries.
     */
    private val adUnits = mutableMapOf<String, AdUnit>()

    /**
     * Keyed by the full ID including any '*' suffix, while the factory only ever sees the base ID,
     * so several instances of one base placement can coexist side by side.
     */
    @GuardedBy("bannerAdLock")
    private val displayBannerAdUnits = mutableMapOf<String, DisplayBannerAdUnit>()

    private val bannerAdLock = Any()

    /**
     * The SupervisorJob keeps a failure in one destroyAdUnit coroutine from cancelling the scope,
     * so later launches still run.
     */
    private var scope = CoroutineScope(OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER + SupervisorJob())

    /**
     * Resolved on first use, which only happens in createDisplayBannerAd after the initialization
     * check has passed.
     */
    private val displayBannerFactory: DisplayBannerFactory by lazy {
        OblatecSDK.oblatecSDKCore.appComponent.displayBannerFactory
    }

    /**
     * Reuses an entry only when its stored activity equals the caller's; the ad type is not
     * compared, so createAudioIconAd after createAudioBannerAd for the same ID and activity leaves
     * the banner unit in place. A different activity causes the old unit to be released before it
     * is replaced.
     */
    private fun registerAdUnit(activity: Activity, adType: AdType, placementID: String) {
        val adUnit = adUnits[placementID]
        if (adUnit != null) {
            if (adUnit.activityRef.get() == activity) {
                return
            } else {
                adUnit.release()
                adUnits.remove(placementID)
            }
        }
        adUnits[placementID] = AdUnit(activity, adType, placementID)
    }

    // Placement IDs may carry an instance suffix after '*' ("placement*instance").
    private fun describePlacement(placementID: String): String {
        // "top*2" gives "placementID: top, instance(2)"; with "a*b*c" only the first two parts, a
        // and b, are shown.
        return if (placementID.contains("*")) {
            val split = placementID.split("*")
            "placementID: ${split[0]}, instance(${split[1]})"
        } else {
            "placementID: $placementID"
        }
    }

    // Strips the instance suffix, leaving the base placement ID.
    private fun extractPlacementId(placementID: String): String {
        // "home*2" becomes "home"; an ID without '*' is returned unchanged.
        return if (placementID.contains("*")) {
            placementID.split("*").first()
        } else placementID
    }

    /**
     * Only registers the unit; unlike the display banner path, nothing here checks SDK
     * initialization.
     */
    @JvmStatic
    fun createAudioBannerAd(activity: Activity, placementID: String) {
        registerAdUnit(activity, AdType.AudioBannerAd, placementID)
    }

    @JvmStatic
    fun createAudioIconAd(activity: Activity, placementID: String) {
        registerAdUnit(activity, AdType.AudioIconAd, placementID)
    }

    @JvmStatic
    fun createDisplayBannerAd(activity: Activity, placementID: String): View? {
        // Returns null before the factory is touched, so the app component is never resolved
        // before initialization.
        if (!SdkInitializationState.isInitialized) {
            AppLogger.e("OblatecSDK is not initialized. returning null.")
            return null
        }
        // Lookup, creation and insertion share one lock hold, so two concurrent calls for the same
        // ID cannot both create a unit.
        synchronized(bannerAdLock) {
            val existingAdUnit = displayBannerAdUnits[placementID]
            if (existingAdUnit != null) {
                // The same activity gets back the view it already has, logged as a warning, and no
                // new unit is built.
                if (existingAdUnit.activity == activity) {
                    AppLogger.w("createDisplayBannerView() called when view already created " +
                        "- current state: ${existingAdUnit.state}")
                    AppLogger.i("Returning existing DisplayBanner view " +
                        "for ${describePlacement(placementID)}.")
                    return existingAdUnit.existingDisplayBannerView
                } else {
                    // For a different activity, the old unit's ad is removed and its entry dropped
                    // before a fresh unit is created below.
                    existingAdUnit.removeAd()
                    displayBannerAdUnits.remove(placementID)
                }
            }
            val basePlacementId = extractPlacementId(placementID)
            // The factory receives the base ID while the map keeps the full key: "home*2" creates
            // a unit for "home" stored under "home*2".
            val displayBannerAdUnit = displayBannerFactory.create(activity, basePlacementId)
            displayBannerAdUnits[placementID] = displayBannerAdUnit
            AppLogger.i("Created new DisplayBannerAdUnit for ${describePlacement(placementID)}.")
            // The unit is already in the map when its view is built, so other calls can find it
            // from this point.
            return displayBannerAdUnit.createDisplayBannerView()
        }
    }

    @JvmStatic
    fun createRewardedAudioBannerAd(activity: Activity, placementID: String) {
        registerAdUnit(activity, AdType.RewardedAudioBannerAd, placementID)
    }

    @JvmStatic
    fun createRewardedAudioIconAd(activity: Activity, placementID: String) {
        registerAdUnit(activity, AdType.RewardedAudioIconAd, placementID)
    }

    /**
     * Returns at once; the work runs later on the SDK main dispatcher, so isPlacementExist can
     * still report true right after this call.
     */
    @JvmStatic
    fun destroyAdUnit(placementID: String) {
        scope.launch {
            val audioAdUnit = adUnits[placementID]
            if (audioAdUnit == null) {
                synchronized(bannerAdLock) {
                    val displayBannerAdUnit = displayBannerAdUnits[placementID]
                    if (displayBannerAdUnit != null) {
                        AppLogger.i("Destroying ad unit for " +
                            "${describePlacement(placementID)}.")
                        displayBannerAdUnit.destroyAd()
                        displayBannerAdUnits.remove(placementID)
                        // Ends the coroutine so the "not created" warning below is logged only
                        // when neither map holds the ID.
                        return@launch
                    }
                }
                AppLogger.w("destroyAdUnit failed, ${describePlacement(placementID)} " +
                    "has not been created.")
                return@launch
            }
            // The unit is flagged before any removal, and it is released only after the steps
            // below.
            audioAdUnit.flagForDestruction()
            if (audioAdUnit.isPlaying()) {
                // If playing, the removal is started and the coroutine suspends on removeAdJob
                // until it finishes; when that job is null there is nothing to wait for.
                audioAdUnit.removeAd().also { audioAdUnit.removeAdJob?.join() }
            }
            audioAdUnit.release()
            // The entry is removed last, so lookups made during the wait still find the unit.
            adUnits.remove(placementID)
        }
    }

    @JvmStatic
    fun isAdAvailable(placementID: String): Boolean {
        // Audio units answer directly without logging; only the banner path logs the outcome.
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit != null) {
            return audioAdUnit.isAdAvailable()
        }
        synchronized(bannerAdLock) {
            val displayBannerAdUnit = displayBannerAdUnits[placementID]
            // The return inside let leaves isAdAvailable itself, because let is inline; only a
            // missing unit reaches the warning and false below.
            displayBannerAdUnit?.let { unit ->
                val isAvailable = unit.isAdAvailable()
                if (isAvailable) {
                    AppLogger.i("Ad is available for ${describePlacement(placementID)}.")
                } else {
                    AppLogger.w("Ad is not available for ${describePlacement(placementID)}.")
                }
                return isAvailable
            }
        }
        AppLogger.w("IsAdAvailable failed, ${describePlacement(placementID)} " +
            "has not been created.")
        return false
    }

    @JvmStatic
    fun isAdCached(placementID: String): Boolean {
        // Existence is checked across both maps, but only audio units can answer, so an ID
        // registered only as a banner returns false with no warning.
        val exists = isPlacementExist(placementID)
        if (!exists) {
            AppLogger.w("IsAdCached failed, placement doesn't exist")
            return false
        }
        return adUnits[placementID]?.isAdCached() ?: false
    }

    @JvmStatic
    fun isAdPlaying(placementID: String): Boolean {
        // Same pattern as isAdCached: a banner-only ID passes the existence check and then yields
        // false.
        val exists = isPlacementExist(placementID)
        if (!exists) {
            AppLogger.w("IsAdPlaying failed, placement doesn't exist")
            return false
        }
        return adUnits[placementID]?.isPlaying() ?: false
    }

    @JvmStatic
    fun isAnyAdPlaying(): Boolean {
        // Looks only at audio units and asks isStartedPlaying rather than isPlaying; with no audio
        // units this is false.
        return adUnits.any { it.value.isStartedPlaying() }
    }

    @JvmStatic
    fun isPlacementExist(placementID: String): Boolean {
        // The audio map is checked without the lock; the banner map is read under bannerAdLock.
        if (adUnits.containsKey(placementID)) return true
        synchronized(bannerAdLock) { 
            if (displayBannerAdUnits.containsKey(placementID)) return true
        }
        return false
    }

    @JvmStatic
    fun loadAd(placementID: String) {
        // Banner-only: an ID registered as an audio unit gets the "has not been created" warning.
        synchronized(bannerAdLock) {
            val displayBannerAdUnit = displayBannerAdUnits[placementID]
            if (displayBannerAdUnit != null) {
                AppLogger.i("Loading ad for ${describePlacement(placementID)}.")
                displayBannerAdUnit.loadAd()
                return
            }
            AppLogger.w("loadAd failed, ${describePlacement(placementID)} " +
                "has not been created.")
        }
    }

    @JvmStatic
    fun removeAd(placementID: String) {
        // When the ID is in both maps, only the audio unit's ad is removed.
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit != null) {
            audioAdUnit.removeAd()
            return
        }
        synchronized(bannerAdLock) {
            val displayBannerAdUnit = displayBannerAdUnits[placementID]
            if (displayBannerAdUnit == null) {
                AppLogger.w("removeAd failed, ${describePlacement(placementID)} " +
                    "has not been created.")
                return
            }
            AppLogger.i("Removing ad for ${describePlacement(placementID)}.")
            displayBannerAdUnit.removeAd()
        }
    }

    @JvmStatic
    fun resumeAd(placementID: String) {
        // Audio-only; pairs with suspendAd below.
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("ResumeAd failed, placement doesn't exist")
            return
        }
        audioAdUnit.resumeAd()
    }

    @JvmStatic
    fun setAdapterInformation(placementID: String,
                              mediationName: String,
                              mediationVersion: String,
                              adapterVersion: String) {
        // Built before the lock is taken, so it is created even when the placement turns out to be
        // missing.
        val adapterInformation = AdapterInformation(
            mediationName,
            mediationVersion,
            adapterVersion
        )
        // Banner-only; audio units never receive adapter information.
        synchronized(bannerAdLock) {
            val displayBannerAdUnit = displayBannerAdUnits[placementID]
            if (displayBannerAdUnit == null) {
                AppLogger.w("setAdapterInformation failed, " +
                    "${describePlacement(placementID)} has not been created.")
                return
            }
            displayBannerAdUnit.setAdapterInformation(adapterInformation)
            AppLogger.i("Adapter information set for " +
                "${describePlacement(placementID)}: $adapterInformation")
        }
    }

    @JvmStatic
    fun setAudioListener(placementID: String, listener: AdListener?) {
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit != null) {
            // A null listener is passed straight through; both log lines use the raw ID rather
            // than describePlacement.
            audioAdUnit.setAudioAdListener(listener)
            AppLogger.i("Audio listener set for $placementID.")
        } else {
            AppLogger.w("setAudioListener failed, $placementID has not been created.")
        }
    }

    @JvmStatic
    fun setAudioOnlyAnimationColor(placementID: String, hexColor: String) {
        // This and the setters below for colors, positions, icon size and rewarded pop-ups affect
        // audio units only and log a warning for any ID missing from the audio map, including
        // banner IDs.
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("SetAudioOnlyAnimation failed, placement doesn't exist")
            return
        }
        audioAdUnit.setAudioOnlyAnimationColor(hexColor)
    }

    @JvmStatic
    fun setAudioOnlyBackgroundColor(placementID: String, hexColor: String) {
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("SetAudioOnlyBackground failed, placement doesn't exist")
            return
        }
        audioAdUnit.setAudioOnlyBackgroundColor(hexColor)
    }

    @JvmStatic
    fun setBannerPosition(placementID: String, position: AdPosition.BannerPosition) {
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("SetBannerPosition failed, placement doesn't exist")
            return
        }
        audioAdUnit.setBannerPosition(position)
    }

    @JvmStatic
    fun setCustomTag(placementID: String, tag: String) {
        synchronized(bannerAdLock) {
            // Unlike most audio-first methods, the audio lookup also happens inside the banner
            // lock, so the whole decision is made under one lock hold.
            val audioAdUnit = adUnits[placementID]
            if (audioAdUnit == null) {
                val displayBannerAdUnit = displayBannerAdUnits[placementID]
                if (displayBannerAdUnit != null) {
                    AppLogger.i("Setting custom tag for " +
                        "${describePlacement(placementID)}: $tag")
                    displayBannerAdUnit.setCustomTag(tag)
                    return
                }
                AppLogger.w("setCustomTag failed, ${describePlacement(placementID)} " +
                    "has not been created.")
                return
            }
            audioAdUnit.setCustomTag(tag)
        }
    }

    @JvmStatic
    fun setDisplayListener(placementID: String, listener: DisplayListener?) {
        synchronized(bannerAdLock) {
            val displayBannerAdUnit = displayBannerAdUnits[placementID]
            if (displayBannerAdUnit != null) {
                // A null listener is forwarded as is; audio placements cannot be targeted here.
                displayBannerAdUnit.setListener(listener)
                AppLogger.i("Display listener set for ${describePlacement(placementID)}.")
                return
            }
            AppLogger.w("setDisplayListener failed, ${describePlacement(placementID)} " +
                "has not been created.")
        }
    }

    @JvmStatic
    fun setIconActionButtonPosition(placementID: String,
                                    position: AdUnit.ActionButtonPosition) {
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("SetIconActionButtonPosition failed, placement doesn't exist")
            return
        }
        audioAdUnit.setIconActionButtonPosition(position)
    }

    @JvmStatic
    fun setIconPosition(placementID: String, iconPosition: AdPosition.IconPosition, x: Int, y: Int) {
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("SetIconPosition failed, placement doesn't exist")
            return
        }
        audioAdUnit.setIconPosition(iconPosition, x, y)
    }

    @JvmStatic
    fun setIconSize(placementID: String, size: Int) {
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("SetIconSize failed, placement doesn't exist")
            return
        }
        audioAdUnit.setIconSize(size)
    }

    @JvmStatic
    fun setProgressBarColor(placementID: String, hexColor: String) {
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("SetProgressBar failed, placement doesn't exist")
            return
        }
        audioAdUnit.setProgressBarColor(hexColor)
    }

    @JvmStatic
    fun setRewardedPopupBannerPosition(placementID: String, bannerPosition: AdPosition.BannerPosition) {
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("SetRewardedPopupBannerPosition failed, placement doesn't exist")
            return
        }
        audioAdUnit.setRewardedPopupBannerPosition(bannerPosition)
    }

    @JvmStatic
    fun setRewardedPopupIconPosition(placementID: String, iconPosition: AdPosition.IconPosition, x: Int, y: Int) {
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("SetRewardedPopupIconPosition failed, placement doesn't exist")
            return
        }
        audioAdUnit.setRewardedPopupIconPosition(iconPosition, x, y)
    }

    @JvmStatic
    fun setRewardedPopupType(placementID: String, type: AdUnit.PopUpType) {
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("SetRewardedPopupType failed, placement doesn't exist")
            return
        }
        audioAdUnit.setRewardedPopUpType(type)
    }

    @JvmStatic
    fun showAd(placementID: String) {
        // Same order as setCustomTag: the audio unit wins, and the banner map is consulted only
        // when the audio map has no entry, all under the lock.
        synchronized(bannerAdLock) { 
            val audioAdUnit = adUnits[placementID]
            if (audioAdUnit == null) {
                val displayBannerAdUnit = displayBannerAdUnits[placementID]
                if (displayBannerAdUnit != null) {
                    AppLogger.i("Showing ad for ${describePlacement(placementID)}.")
                    displayBannerAdUnit.showAd()
                    return
                }
                AppLogger.w("showAd failed, ${describePlacement(placementID)} " +
                    "has not been created.")
                return
            }
            audioAdUnit.showAd()
        }
    }

    @JvmStatic
    fun suspendAd(placementID: String) {
        // Audio-only; a banner ID logs "placement doesn't exist" even though isPlacementExist
        // would return true.
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("SuspendAd failed, placement doesn't exist")
            return
        }
        audioAdUnit.suspendAd()
    }

    @JvmStatic
    fun trackAdShowBlocked(placementID: String) {
        // Tracking calls reach only audio units; missing IDs just log a warning.
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("TrackAdShowBlocked failed, placement doesn't exist")
            return
        }
        audioAdUnit.trackAdShowBlocked()
    }

    @JvmStatic
    fun trackRewardedOffer(placementID: String) {
        // Same audio-only lookup as trackAdShowBlocked.
        val audioAdUnit = adUnits[placementID]
        if (audioAdUnit == null) {
            AppLogger.w("TrackRewardedOffer failed, placement doesn't exist")
            return
        }
        audioAdUnit.trackRewardedOffer()
    }
}
