package io.oblatec.sdk.advertisement.data

import E1.c_2

data class Placement(
    @c_2("placement_id")
    val placementId: String,
    /** "standard" or "rewarded". */
    @c_2("ad_type")
    val adType: String,
)
