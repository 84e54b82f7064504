package io.oblatec.sdk.advertisement.data

import com.google.gson.annotations.SerializedName

data class Request(
    @SerializedName("request_id")
    val requestId: String,
    @SerializedName("app_key")
    val appKey: String,
    @SerializedName("auction_timeout_ms")
    val auctionTimeoutMs: Int,
    /** The lowest price the server may bid, in the unit of the VAST pricing. */
    @SerializedName("auction_floor")
    val auctionFloor: Int,
    @SerializedName("timestamp_ms")
    val timestampMs: Long,
)
