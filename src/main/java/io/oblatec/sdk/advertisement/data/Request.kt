package io.oblatec.sdk.advertisement.data

import E1.c_2

data class Request(
    @c_2("request_id")
    val requestId: String,
    @c_2("app_key")
    val appKey: String,
    @c_2("auction_timeout_ms")
    val auctionTimeoutMs: Int,
    /** The lowest price the server may bid, in the unit of the VAST pricing. */
    @c_2("auction_floor")
    val auctionFloor: Int,
    @c_2("timestamp_ms")
    val timestampMs: Long,
)
