package io.oblatec.internal.tracking

import com.google.gson.annotations.SerializedName

/** Body of a POST to the server's `track` endpoint. */
internal data class TrackingEvent(
    @SerializedName("event")
    val event: String,
    /** The ad's tracking payload from its VAST. */
    @SerializedName("payload")
    val payload: String,
)
