package io.oblatec.internal.bidding

import io.oblatec.internal.error.ApiError
import io.oblatec.internal.network.BaseServiceFetcher
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.sdk.advertisement.data.BidRequestData
import io.oblatec.sdk.domain.PlacementId
import okhttp3.Headers
import retrofit2.Response

/** The server's ad: the VAST document and the response headers (placement config). */
internal data class BidResponse(val vast: String, val headers: Headers)

/** Posts a bid request. No ad is HTTP 204, which arrives as ServerError(204). */
internal class MakeBidRequestUseCase(private val networkManager: NetworkManager) :
    BaseServiceFetcher<BidResponse, MakeBidRequestUseCase.MakeBidRequestParams>() {

    data class MakeBidRequestParams(
        val bidRequestData: BidRequestData,
        val placementId: PlacementId,
        val tagId: Int,
    )

    override suspend fun execute(param: MakeBidRequestParams): Result<BidResponse, ApiError> {
        val result = try {
            val response = networkManager.api.bid(param.bidRequestData, param.tagId)
            // The raw body becomes a BidResponse; a 204 has no body and keeps a null one.
            val mapped: Response<BidResponse> = if (response.isSuccessful) {
                Response.success(response.body()?.let { BidResponse(it.string(), response.headers()) }, response.raw())
            } else {
                Response.error(response.errorBody()!!, response.raw())
            }
            Success(mapped)
        } catch (e: Exception) {
            Failure(e)
        }
        return toApiResult("bid for ${param.placementId.value}", result)
    }
}
