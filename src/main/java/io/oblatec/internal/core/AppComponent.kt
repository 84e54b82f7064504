/*
 * Wires the SDK's parts by hand for one app key and server URL. One NetworkManager is shared by
 * the config fetch, bid requests and tracking. Properties are initialized in declaration order, so
 * each may use only those above it. The retrier is the one exception: its lambda reads
 * configManager only when a retry is being decided, so configManager does not need to exist yet
 * when the retrier is built. Changing the config's retry list therefore changes later retries.
 */
package io.oblatec.internal.core

import android.content.Context
import io.oblatec.internal.banner.DisplayBannerFactory
import io.oblatec.internal.bidding.GenerateBidRequestUseCase
import io.oblatec.internal.bidding.MakeBidRequestUseCase
import io.oblatec.internal.config.AppConfigFetcher
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.config.PlacementConfigParser
import io.oblatec.internal.logging.AppLogger
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.RequestRetrier
import io.oblatec.internal.personalinfo.PersonalInfoManager
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.tracking.TrackingService
import io.oblatec.internal.util.DispatcherProvider

/** Plain constructor wiring of the SDK's parts; one instance per initialization. */
internal class AppComponent(val context: Context, val appKey: String, serverUrl: String) {
    val logger: Logger = AppLogger
    val dispatcherProvider: DispatcherProvider = DispatcherProvider.Default()
    val networkManager = NetworkManager(serverUrl)

    // The retry settings are read on each retry, so those of the fetched config apply once it is in.
    val requestRetrier = RequestRetrier { configManager.globalConfig.requestRetries }
    val configManager: ConfigManager =
        ConfigManager.Default(AppConfigFetcher(networkManager), requestRetrier, networkManager)

    val sessionManager: SessionManager = SessionManager.Default()
    val personalInfoManager: PersonalInfoManager = PersonalInfoManager.Default(context)
    val generateBidRequestUseCase = GenerateBidRequestUseCase(
        context, appKey, sessionManager, personalInfoManager, dispatcherProvider,
    )
    val makeBidRequestUseCase = MakeBidRequestUseCase(networkManager)
    val placementConfigParser: PlacementConfigParser = PlacementConfigParser.Default()
    val trackingService: TrackingService = TrackingService.Default(networkManager, dispatcherProvider)

    /**
     * Lazy, so the factory, which is handed the whole component, is built on first use, after
     * every property above has been set.
     */
    val displayBannerFactory: DisplayBannerFactory by lazy { DisplayBannerFactory.Default(this) }
}
