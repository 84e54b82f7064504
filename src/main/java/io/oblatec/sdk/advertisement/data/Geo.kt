/*
 * Location part of the request, written by Gson as lat, lon and country.
 */
package io.oblatec.sdk.advertisement.data

import com.google.gson.annotations.SerializedName

data class Geo(
    @SerializedName("lat")
    val latitude: Double,
    @SerializedName("lon")
    val longitude: Double,
    @SerializedName("country")
    val country: String,
)
