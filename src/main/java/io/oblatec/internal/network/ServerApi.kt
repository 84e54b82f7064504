package io.oblatec.internal.network

import io.oblatec.internal.config.GlobalConfig
import io.oblatec.internal.tracking.TrackingEvent
import io.oblatec.sdk.advertisement.data.BidRequestData
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The ad server's endpoints, relative to the base URL. */
internal interface ServerApi {
    @GET("config")
    suspend fun getConfig(@Query("app_key") appKey: String): Response<GlobalConfig>

    /** The answer is a VAST document (XML), kept as a raw body. */
    @POST("bid")
    suspend fun bid(@Body request: BidRequestData, @Query("tag_id") tagId: Int): Response<ResponseBody>

    @POST("track")
    suspend fun track(@Body event: TrackingEvent): Response<ResponseBody>
}
