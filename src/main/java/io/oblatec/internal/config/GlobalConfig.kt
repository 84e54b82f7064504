package io.oblatec.internal.config

import com.google.gson.annotations.SerializedName
import io.oblatec.internal.network.RequestRetrier
import io.oblatec.sdk.advertisement.data.AdRequestRetry

/**
 * The app config the server sends. Every field has a default (used until the server answers and
 * for fields it leaves out).
 */
data class GlobalConfig(
    @SerializedName("sdk_request_retries_ttl")
    val sdkRequestRetriesTTL: Int = 3,
    @SerializedName("display_cached_interval_ms")
    val displayCachedIntervalMs: Int = 600_000,
    @SerializedName("reward_popup_timeout_ms")
    val rewardPopupTimeoutMs: Long = 10_000,
    /** Image URL of the rewarded banner's low-volume popup. */
    @SerializedName("reward_endlevel_popup")
    val rewardEndlevelPopup: String? = null,
    /** Image URL of the rewarded icon's low-volume popup. */
    @SerializedName("reward_inlevel_popup")
    val rewardInlevelPopup: String? = null,
    /** Lowest music volume, as a fraction of the maximum, at which a rewarded ad plays. */
    @SerializedName("min_reward_volume_level")
    val minRewardVolumeLevel: Float = 0.2f,
    @SerializedName("request_retries")
    val requestRetries: List<AdRequestRetry> = listOf(AdRequestRetry(500, RequestRetrier.CONFIG, 3)),
)
