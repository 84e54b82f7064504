/*
 * Turns an ApiError into the LoadFailReason reported to listeners. Server errors map by HTTP
 * status code, network errors by the type of their cause, and unknown errors stay unknown.
 */
package io.oblatec.internal.loadfail

import io.oblatec.internal.error.ApiError
import io.oblatec.sdk.displaybanner.listener.LoadFailReason
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketException

internal interface LoadFailMapper {

  fun map(error: ApiError): LoadFailReason

  class DefaultLoadFailMapper : LoadFailMapper {
    override fun map(error: ApiError): LoadFailReason {
      return when (error) {
        is ApiError.ServerError -> mapHttpCode(error.code)
        is ApiError.NetworkError -> mapThrowable(error.errorCause)
        is ApiError.UnknownError -> LoadFailReason.UnknownError
      }
    }

    /**
     * 400 and 401 give AuthenticationError, 404 and 500 give InternalError, 204 gives
     * NoAvailableAd, and any other code, such as 503, gives UnknownError.
     */
    private fun mapHttpCode(code: Int): LoadFailReason {
      return when (code) {
        HttpURLConnection.HTTP_BAD_REQUEST -> LoadFailReason.AuthenticationError
        HttpURLConnection.HTTP_UNAUTHORIZED -> LoadFailReason.AuthenticationError
        HttpURLConnection.HTTP_INTERNAL_ERROR -> LoadFailReason.InternalError
        HttpURLConnection.HTTP_NO_CONTENT -> LoadFailReason.NoAvailableAd
        HttpURLConnection.HTTP_NOT_FOUND -> LoadFailReason.InternalError
        else -> LoadFailReason.UnknownError
      }
    }

    private fun mapThrowable(e: Throwable): LoadFailReason {
      // SocketException extends IOException, so both branches give InternalError; any other
      // throwable gives UnknownError.
      return when (e) {
        is SocketException -> LoadFailReason.InternalError
        is IOException -> LoadFailReason.InternalError
        else -> LoadFailReason.UnknownError
      }
    }
  }
}
