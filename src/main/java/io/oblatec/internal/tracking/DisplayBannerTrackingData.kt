/*
 * Holds the ad info, custom tag and placement id behind an impression.
 */
package io.oblatec.internal.tracking

import io.oblatec.sdk.advertisement.data.AdInfo

data class DisplayBannerTrackingData(
    val adInfo: AdInfo,
    val customTag: String,
    val placementId: String,
)
