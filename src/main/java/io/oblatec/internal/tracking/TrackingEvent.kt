package io.oblatec.internal.tracking

import E1.c_2

/** Body of a POST to the server's `track` endpoint. */
internal data class TrackingEvent(
    @c_2("event")
    val event: String,
    /** The ad's tracking payload from its VAST. */
    @c_2("payload")
    val payload: String,
)
