/*
 * Describes the host app and SDK versions; Gson writes each property under its annotated
 * snake_case key.
 */
package io.oblatec.sdk.advertisement.data

import com.google.gson.annotations.SerializedName

data class Application(
    @SerializedName("sdk_version")
    val sdkVersion: String,
    @SerializedName("engine_name")
    val engineName: String,
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("om_sdk_version")
    val omSdkVersion: String,
    @SerializedName("mediation_platform")
    val mediationName: String? = null,
    @SerializedName("mediation_version")
    val mediationVersion: String? = null,
    @SerializedName("adapter_version")
    val adapterVersion: String? = null,
)
