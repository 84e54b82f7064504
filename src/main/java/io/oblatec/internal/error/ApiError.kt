/*
 * Sealed API error types: unknown failures, HTTP errors carrying status code and error body, and
 * network failures wrapping their cause.
 */
package io.oblatec.internal.error

import okhttp3.ResponseBody

sealed class ApiError(causeError: Throwable? = null) : Throwable(causeError) {
    data class UnknownError(val errorCause: Throwable? = null) :
        ApiError(errorCause)

    data class ServerError(
        val code: Int,
        val errorBody: ResponseBody?,
    ) : ApiError()

    data class NetworkError(val errorCause: Throwable) : ApiError(errorCause)
}
