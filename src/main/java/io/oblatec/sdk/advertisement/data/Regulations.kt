package io.oblatec.sdk.advertisement.data

import com.google.gson.annotations.SerializedName

/** Consent the app's CMP stored under the IAB keys; null where it stored none. */
data class Regulations(
    @SerializedName("gdpr_applies")
    val gdprApplies: Boolean?,
    @SerializedName("tcf_consent")
    val tcfConsent: String?,
    @SerializedName("us_privacy")
    val usPrivacy: String?,
)
