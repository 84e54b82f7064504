package io.oblatec.internal.config

import io.oblatec.sdk.domain.PlacementId
import java.util.concurrent.ConcurrentHashMap

/**
 * What the server's bid response headers say about a placement.
 */
data class PlacementConfig(val transactionId: String? = null)

/**
 * The latest config of each placement; a placement with none reads as an empty config.
 */
internal object PlacementConfigs {
    private val configs = ConcurrentHashMap<PlacementId, PlacementConfig>()

    fun addPlacementConfig(placementId: PlacementId, config: PlacementConfig) {
        configs[placementId] = config
    }

    fun getPlacementConfig(placementId: PlacementId): PlacementConfig = configs[placementId] ?: PlacementConfig()
}
