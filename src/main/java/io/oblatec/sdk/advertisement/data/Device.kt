/*
 * Describes the device in the ad request; Gson writes each field under the snake_case key given by
 * its SerializedName annotation.
 */
package io.oblatec.sdk.advertisement.data

import com.google.gson.annotations.SerializedName

/**
 * No field is nullable, so every value must be known when the request is built.
 */
data class Device(
    @SerializedName("os")
    val os: String,
    @SerializedName("os_version")
    val osVersion: String,
    @SerializedName("manufacturer")
    val manufacturer: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("language")
    val language: String,
    @SerializedName("user_agent")
    val userAgent: String,
    /** ConnectionState name, lower case. */
    @SerializedName("connection")
    val connection: String,
    @SerializedName("window_width_px")
    val windowWidthPx: Int,
    @SerializedName("window_height_px")
    val windowHeightPx: Int,
    @SerializedName("density")
    val density: Float,
)
