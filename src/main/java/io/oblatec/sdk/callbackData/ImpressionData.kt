package io.oblatec.sdk.callbackData

import io.oblatec.sdk.AdUnit

/** What the host learns about one impression; revenue is pricing / 1000. */
data class ImpressionData(
    val placementType: AdUnit.PlacementType,
    val placementId: String,
    val sessionId: String,
    val country: String,
    val transactionId: String?,
    val revenue: Double,
    val pricing: Double,
    val customTag: String?,
)
