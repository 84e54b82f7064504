/*
 * Groups all sections of one bid request into one object, with custom attributes as a string map
 * under custom_attrs.
 */
package io.oblatec.sdk.advertisement.data

import com.google.gson.annotations.SerializedName

data class BidRequestData(
    val user: User,
    val request: Request,
    val application: Application,
    val placement: Placement,
    val device: Device,
    val geo: Geo,
    val volume: Volume,
    val regulations: Regulations,
    @SerializedName("custom_attrs")
    val customAttrs: Map<String, String>,
)
