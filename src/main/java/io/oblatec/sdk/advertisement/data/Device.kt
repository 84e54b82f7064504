package io.oblatec.sdk.advertisement.data

import E1.c_2

data class Device(
    @c_2("os")
    val os: String,
    @c_2("os_version")
    val osVersion: String,
    @c_2("manufacturer")
    val manufacturer: String,
    @c_2("model")
    val model: String,
    @c_2("language")
    val language: String,
    @c_2("user_agent")
    val userAgent: String,
    /** ConnectionState name, lower case. */
    @c_2("connection")
    val connection: String,
    @c_2("window_width_px")
    val windowWidthPx: Int,
    @c_2("window_height_px")
    val windowHeightPx: Int,
    @c_2("density")
    val density: Float,
)
