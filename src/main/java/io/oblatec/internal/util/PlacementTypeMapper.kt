/*
 * Maps each internal ad type onto the public placement type of the same name; the when has no
 * else, so every AdType must be listed.
 */
package io.oblatec.internal.util

import io.oblatec.internal.error.AdType
import io.oblatec.sdk.AdUnit

internal object PlacementTypeMapper {
  fun map(placementType: AdType): AdUnit.PlacementType {
    return when (placementType) {
      AdType.AudioBannerAd -> AdUnit.PlacementType.AudioBannerAd
      AdType.RewardedAudioBannerAd -> AdUnit.PlacementType.RewardedAudioBannerAd
      AdType.AudioIconAd -> AdUnit.PlacementType.AudioIconAd
      AdType.RewardedAudioIconAd -> AdUnit.PlacementType.RewardedAudioIconAd
    }
  }
}
