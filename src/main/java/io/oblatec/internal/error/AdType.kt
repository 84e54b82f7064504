/*
 * The four audio ad kinds: banner and icon, plain or rewarded.
 */
package io.oblatec.internal.error

internal enum class AdType {
    AudioBannerAd,
    RewardedAudioBannerAd,
    AudioIconAd,
    RewardedAudioIconAd
}
