/*
 * Builds a new AdInfoCacheProvider.Base on every create call, handing it the same use cases,
 * parser, banner params and display metrics provider it was built with. Each provider has its own
 * cached ad and adapter information, so two providers from one factory never share them.
 */
package io.oblatec.internal.banner

import io.oblatec.internal.banner2.BannerParams
import io.oblatec.internal.bidding.GenerateBidRequestUseCase
import io.oblatec.internal.bidding.MakeBidRequestUseCase
import io.oblatec.internal.config.PlacementConfigParser

internal interface AdInfoCacheProviderFactory {
    fun create(): AdInfoCacheProvider

    class Default(
        private val generateBidRequestUseCase: GenerateBidRequestUseCase,
        private val makeBidRequestUseCase: MakeBidRequestUseCase,
        private val placementConfigParser: PlacementConfigParser,
        private val displayBannerConfig: BannerParams,
        private val displayMetricsProvider: DisplayMetricsProvider
    ) : AdInfoCacheProviderFactory {
        override fun create(): AdInfoCacheProvider = AdInfoCacheProvider.Base(
            generateBidRequestUseCase = generateBidRequestUseCase,
            makeBidRequestUseCase = makeBidRequestUseCase,
            placementConfigParser = placementConfigParser,
            displayBannerConfig = displayBannerConfig,
            displayMetricsProvider = displayMetricsProvider
        )
    }
}
