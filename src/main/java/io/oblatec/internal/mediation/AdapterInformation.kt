package io.oblatec.internal.mediation

/**
 * The mediation platform and adapter that loaded a display banner; sent with its bid requests.
 */
data class AdapterInformation(
    val mediationName: String?,
    val mediationVersion: String?,
    val adapterVersion: String?,
)
