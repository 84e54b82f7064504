package io.oblatec.sdk.advertisement.data

import E1.c_2

data class Geo(
    @c_2("lat")
    val latitude: Double,
    @c_2("lon")
    val longitude: Double,
    @c_2("country")
    val country: String,
)
