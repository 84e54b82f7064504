package io.oblatec.sdk.advertisement.data

import E1.c_2

data class Volume(
    /** Music stream volume as a fraction of its maximum, 0..1. */
    @c_2("level")
    val level: Float,
    @c_2("muted")
    val muted: Boolean,
)
