package io.oblatec.internal.verification

/** One OM verification script of an ad (VAST `Verification`). */
data class Verification(
    val vendor: String,
    val javascriptResource: JavascriptResource,
    val verificationParameters: String?,
)
