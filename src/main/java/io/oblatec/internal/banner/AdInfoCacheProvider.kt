/*
 * Fetches and caches one ad for a banner placement. loadAdInfo builds a bid request from the
 * screen metrics and the last adapter information, sends it, stores the returned VAST as a
 * timestamped CachedAdInfo in an atomic reference and registers any placement config parsed from
 * the response headers. Callers then check isCacheValid (age against the banner TTL) and
 * isPayloadValid before using getAdInfo, and removeAdInfo drops the entry.
 */
package io.oblatec.internal.banner

import android.os.SystemClock
import io.oblatec.internal.mediation.AdapterInformation
import io.oblatec.internal.banner2.BannerParams
import io.oblatec.internal.bidding.GenerateBidRequestUseCase
import io.oblatec.internal.bidding.MakeBidRequestUseCase
import io.oblatec.internal.config.PlacementConfigParser
import io.oblatec.internal.error.ApiError
import io.oblatec.internal.config.PlacementConfigs
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.advertisement.data.AdInfo
import io.oblatec.sdk.domain.PlacementId
import io.oblatec.sdk.network.ConnectionState
import java.util.concurrent.atomic.AtomicReference

internal interface AdInfoCacheProvider {
    suspend fun loadAdInfo(placementID: String, requestId: String): Result<CachedAdInfo, ApiError>
    fun getAdInfo(): CachedAdInfo?
    fun isCacheValid(): Boolean
    fun isPayloadValid(): Boolean
    suspend fun removeAdInfo()
    fun setAdapterInformation(info: AdapterInformation)

    /**
     * The timestamp defaults to elapsedRealtime at construction, a monotonic clock that wall-clock
     * changes do not move, which isCacheValid measures the age against.
     */
    data class CachedAdInfo(val adInfo: AdInfo, val timestamp: Long = SystemClock.elapsedRealtime())

    class Base(
        private val generateBidRequestUseCase: GenerateBidRequestUseCase,
        private val makeBidRequestUseCase: MakeBidRequestUseCase,
        private val placementConfigParser: PlacementConfigParser,
        private val displayBannerConfig: BannerParams,
        private val displayMetricsProvider: DisplayMetricsProvider
    ) : AdInfoCacheProvider {
        // Holds at most one ad; each successful load replaces it, and a failed load leaves the
        // previous one in place.
        private val adInfoRef = AtomicReference<CachedAdInfo?>(null)
        private val adapterInfoRef = AtomicReference<AdapterInformation?>(null)

        override suspend fun loadAdInfo(
            placementID: String,
            requestId: String
        ): Result<CachedAdInfo, ApiError> {
            // Read once per load; before setAdapterInformation is called it is null and all three
            // mediation fields are sent as null.
            val adapterInformation = adapterInfoRef.get()
            val displayMetrics = displayMetricsProvider.displayMetrics
            // Timeout, floor, location and connection state are fixed values here; only request
            // id, placement, window size, density and mediation data change between requests.
            val params = GenerateBidRequestUseCase.GenerateBidRequestParams(
                adType = AdUnit.RequestType.STANDARD,
                requestId = requestId,
                placementId = PlacementId(placementID),
                auctionTimeoutInMs = 0,
                auctionFloor = 0,
                currentConnectionState = ConnectionState.DISCONNECTED,
                latitude = 0.0,
                longitude = 0.0,
                windowWidthInPx = displayMetrics.widthPixels,
                windowHeightInPx = displayMetrics.heightPixels,
                density = displayMetrics.density,
                mediationName = adapterInformation?.mediationName,
                mediationVersion = adapterInformation?.mediationVersion,
                adapterVersion = adapterInformation?.adapterVersion
            )
            // A failure while generating the bid request is reported as an unknown error
            val bidRequestResult = when (val generateResult = generateBidRequestUseCase(params)) {
                is Success -> generateResult
                is Failure -> Failure(ApiError.UnknownError())
            }

            // The bid is sent only after the request was generated; a generation failure passes
            // through unchanged.
            val loadResult = when (bidRequestResult) {
                is Success -> {
                    val requestData = bidRequestResult.value
                    val useCaseParams = MakeBidRequestUseCase.MakeBidRequestParams(
                        bidRequestData = requestData,
                        placementId = PlacementId(placementID),
                        tagId = 0
                    )
                    makeBidRequestUseCase(useCaseParams)
                }
                is Failure -> bidRequestResult
            }

            // A failure is rewrapped with the same ApiError so it fits the declared result type.
            return when (loadResult) {
                is Failure -> Failure(loadResult.error)
                is Success -> {
                    val loadedAd = loadResult.value
                    val adInfo = CachedAdInfo(AdInfo(loadedAd.vast))
                    // The ad is cached before the headers are parsed, so a header parse failure
                    // still returns Success with this ad.
                    adInfoRef.set(adInfo)

                    // A config that fails to parse is ignored and the placement keeps whatever
                    // config it already had.
                    when (val configResult = placementConfigParser.parse(loadedAd.headers)) {
                        is Failure -> {}
                        is Success -> PlacementConfigs.addPlacementConfig(
                            PlacementId(placementID),
                            configResult.value
                        )
                    }

                    Success(adInfo)
                }
            }
        }

        override fun getAdInfo(): CachedAdInfo? = adInfoRef.get()

        override fun isCacheValid(): Boolean {
            val currentInfo = adInfoRef.get() ?: return false
            // Compared in elapsedRealtime milliseconds: with a TTL of 30000 and a timestamp of
            // 100000, the cache is valid at 129999 and stale from 130000. With no ad cached it is
            // never valid.
            return SystemClock.elapsedRealtime() - currentInfo.timestamp < displayBannerConfig.TTL
        }

        override fun isPayloadValid(): Boolean {
            val adInfo = adInfoRef.get()?.adInfo ?: return false
            // Both the tracking payload and the adm must be non-empty; with no ad cached this is
            // false.
            return !(adInfo.trackingEventPayload.isEmpty() || adInfo.adm.isEmpty())
        }

        override suspend fun removeAdInfo() {
            adInfoRef.set(null)
        }

        override fun setAdapterInformation(info: AdapterInformation) {
            adapterInfoRef.set(info)
        }
    }
}
