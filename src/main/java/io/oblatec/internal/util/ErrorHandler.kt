/*
 * Classifies a failed API result and decides whether it ends the request or is handed to the
 * retrier. Server errors with 400, 401 or 404 return at once with the parsed error body and are
 * never retried. Other server codes, including 5xx, only log before the retry attempt, and network
 * and other errors go straight to the retrier. parseError turns a response body into an
 * AppConfigError through the network manager's converter.
 */
package io.oblatec.internal.util

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.oblatec.internal.error.ApiError
import io.oblatec.internal.logging.AppLogger
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.RequestRetrier
import io.oblatec.internal.result.Failure
import java.net.HttpURLConnection
import okhttp3.ResponseBody

internal object ErrorHandler {
  suspend fun processError(
    result: Failure<out ApiError>,
    requestRetrier: RequestRetrier,
    networkManager: NetworkManager,
    requestType: String
  ): Failure<out Throwable>? {
    // Returns a failure when the request is not retried, null when it was retried.
    return when (val error = result.error) {
      is ApiError.ServerError -> {
        when (error.code) {
          HttpURLConnection.HTTP_BAD_REQUEST,
          HttpURLConnection.HTTP_UNAUTHORIZED,
          HttpURLConnection.HTTP_NOT_FOUND -> {
            // A body that parses becomes the failure itself, so callers see its code and message;
            // a missing or unparsable body falls back to UnknownError.
            val errorObj: AppConfigError? = parseError(networkManager, error.errorBody)
            if (errorObj != null) {
              errorObj.message?.let { AppLogger.w(it) }
              return Failure(errorObj)
            } else {
              return Failure(ApiError.UnknownError())
            }
          }

          in 500..599 -> {
            AppLogger.d("General error")
            val errorObj: AppConfigError? = parseError(networkManager, error.errorBody)
            errorObj?.let {
              it.message?.let { message -> AppLogger.w(message) }
            }
          }

          else -> {}
        }
        // Only 5xx and unlisted status codes reach here. When retryFetch returns false the
        // original error is returned; otherwise null tells the caller the request was retried.
        if (!requestRetrier.retryFetch(result, requestType)) return Failure(result.error)
        null
      }

      is ApiError.NetworkError -> {
        AppLogger.w("Connectivity error")
        if (!requestRetrier.retryFetch(result, requestType)) return Failure(result.error)
        null
      }

      else -> {
        AppLogger.w("General error")
        if (!requestRetrier.retryFetch(result, requestType)) {
          return Failure(result.error)
        }
        return null
      }
    }
  }

  /**
   * Conversion failures are logged and yield null, the same as a null body.
   */
  internal fun parseError(networkManager: NetworkManager, body: ResponseBody?): AppConfigError? {
    var appError: AppConfigError? = null
    val converter = networkManager.converter(AppConfigError::class.java)
    if (body != null) {
      try {
        appError = converter.convert(body)
      } catch (e: Exception) {
        AppLogger.w(e, e.message)
      }
    }
    return appError
  }

  data class AppConfigError(
    @field:Expose @field:SerializedName("error_code") val code: Int?,
    @field:Expose @field:SerializedName("error") override val message: String?
  ) : Throwable()
}
