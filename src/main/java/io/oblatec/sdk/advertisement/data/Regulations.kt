package io.oblatec.sdk.advertisement.data

import E1.c_2

/** Consent the app's CMP stored under the IAB keys; null where it stored none. */
data class Regulations(
    @c_2("gdpr_applies")
    val gdprApplies: Boolean?,
    @c_2("tcf_consent")
    val tcfConsent: String?,
    @c_2("us_privacy")
    val usPrivacy: String?,
)
