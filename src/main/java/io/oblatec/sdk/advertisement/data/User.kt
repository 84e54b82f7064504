/*
 * Session part of the request, written by Gson as session_id.
 */
package io.oblatec.sdk.advertisement.data

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("session_id")
    val sessionId: String,
)
