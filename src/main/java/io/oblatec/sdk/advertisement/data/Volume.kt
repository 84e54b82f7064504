package io.oblatec.sdk.advertisement.data

import com.google.gson.annotations.SerializedName

data class Volume(
    /** Music stream volume as a fraction of its maximum, 0..1. */
    @SerializedName("level")
    val level: Float,
    @SerializedName("muted")
    val muted: Boolean,
)
