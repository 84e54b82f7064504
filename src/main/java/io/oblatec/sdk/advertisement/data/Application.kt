package io.oblatec.sdk.advertisement.data

import E1.c_2

/**
 * Only the three mediation fields may be omitted; they default to null.
 */
data class Application(
    @c_2("sdk_version")
    val sdkVersion: String,
    @c_2("engine_name")
    val engineName: String,
    @c_2("app_version")
    val appVersion: String,
    @c_2("om_sdk_version")
    val omSdkVersion: String,
    @c_2("mediation_platform")
    val mediationName: String? = null,
    @c_2("mediation_version")
    val mediationVersion: String? = null,
    @c_2("adapter_version")
    val adapterVersion: String? = null,
)
