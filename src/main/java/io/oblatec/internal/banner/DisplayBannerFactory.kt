/*
 * Creates one DisplayBannerAdUnit for each placement from the AppComponent's services. Default
 * builds its shared config, cache-provider factory, OMID session factory and impression mapper
 * lazily on the first create and reuses them after that. Each create call builds new per-unit
 * objects around these shared ones, including its own scope, job tracker and activity holder.
 */
package io.oblatec.internal.banner

import android.app.Activity
import io.oblatec.internal.banner2.BannerParams
import io.oblatec.internal.core.AppComponent
import io.oblatec.internal.display.TrackingController
import io.oblatec.internal.display.ViewabilityTrackerFactory
import io.oblatec.internal.impression.ImpressionMapper
import io.oblatec.internal.loadfail.LoadFailMapper
import io.oblatec.internal.omid.OmidJsProvider
import io.oblatec.internal.omid.OmidSessionFactory
import io.oblatec.internal.omid.ResourceProvider
import io.oblatec.internal.omid.VerificationResourceProvider
import io.oblatec.internal.omsdk.OmSdkSessionStore
import io.oblatec.internal.scope.JobTracker
import io.oblatec.internal.scope.OblatecCoroutineScope

/**
 * create is called once for each placement and activity. It returns a new unit every time and
 * never looks one up.
 */
internal interface DisplayBannerFactory {
    fun create(activity: Activity, placementId: String): DisplayBannerAdUnit

    /**
     * Shares the stateless parts between units; each unit gets its own cache, state, OM session
     * store, tracking, tag, scope and jobs.
     */
    class Default(private val appComponent: AppComponent) : DisplayBannerFactory {
        /**
         * One BannerParams, built on first use, is shared by every unit and by the cache-provider
         * factory.
         */
        private val bannerParams: BannerParams by lazy {
            BannerParams.DefaultBannerParams(appComponent.configManager)
        }
        /**
         * bannerParams is also passed as displayBannerConfig, so the cache and the view read the
         * same banner config.
         */
        private val adInfoCacheProviderFactory: AdInfoCacheProviderFactory by lazy {
            AdInfoCacheProviderFactory.Default(
                generateBidRequestUseCase = appComponent.generateBidRequestUseCase,
                makeBidRequestUseCase = appComponent.makeBidRequestUseCase,
                placementConfigParser = appComponent.placementConfigParser,
                displayBannerConfig = bannerParams,
                displayMetricsProvider = DisplayMetricsProvider.DefaultDisplayMetricsProvider()
            )
        }
        private val omidSessionFactory: OmidSessionFactory by lazy {
            // A single ResourceProvider is given both to the session factory and to the OMID JS
            // provider.
            val resourceProvider = ResourceProvider.ResourceProviderImpl(appComponent.context)
            OmidSessionFactory.OmidSessionFactoryImpl(
                logger = appComponent.logger,
                dispatcherProvider = appComponent.dispatcherProvider,
                resourceProvider = resourceProvider,
                omidJsProvider = OmidJsProvider.OmidJsProviderImpl(resourceProvider, appComponent.logger),
                verificationResourceProvider = VerificationResourceProvider.VerificationResourceProviderImpl(appComponent.logger)
            )
        }
        private val impressionMapper: ImpressionMapper by lazy {
            ImpressionMapper.DefaultImpressionMapper(appComponent.sessionManager, appComponent.personalInfoManager)
        }
        /**
         * Built eagerly, unlike the lazy fields, although each create call still gets a new holder
         * from it.
         */
        private val stateHolderFactory = DisplayBannerStateHolderFactory.Default()

        /**
         * Each call gives the unit a fresh cache provider, state holder, OM session store,
         * tracking controller, mappers, URL launcher, tag holder, activity holder, app-state
         * provider, scope and job tracker. Only the lazy fields and the logger are shared between
         * units.
         */
        override fun create(activity: Activity, placementId: String): DisplayBannerAdUnit = DisplayBannerAdUnit(
            activity = activity,
            placementId = placementId,
            bannerParams = bannerParams,
            adInfoCacheProvider = adInfoCacheProviderFactory.create(),
            stateHolder = stateHolderFactory.create(),
            omSdkSessionStore = OmSdkSessionStore.OmSdkSessionStoreImpl(omidSessionFactory, appComponent.logger),
            trackingController = TrackingController.TrackingControllerImpl(
                ViewabilityTrackerFactory.DefaultViewabilityTrackerFactory()
            ),
            impressionMapper = impressionMapper,
            loadFailMapper = LoadFailMapper.DefaultLoadFailMapper(),
            urlLauncher = UrlLauncher.Default(),
            customTagHolder = CustomTagHolder.Default(),
            activityHolder = ActivityHolder.WeakActivityHolder(),
            applicationStateProvider = SessionManagerApplicationStateProvider(),
            scope = OblatecCoroutineScope(),
            jobTracker = JobTracker.JobTrackerImpl(),
            logger = appComponent.logger
        )
    }
}
