/*
 * Placement part of the request, written by Gson as placement_id and ad_type.
 */
package io.oblatec.sdk.advertisement.data

import com.google.gson.annotations.SerializedName

data class Placement(
    @SerializedName("placement_id")
    val placementId: String,
    /** "standard" or "rewarded". */
    @SerializedName("ad_type")
    val adType: String,
)
