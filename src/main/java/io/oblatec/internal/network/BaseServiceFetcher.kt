package io.oblatec.internal.network

import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.internal.error.ApiError
import io.oblatec.internal.logging.AppLogger
import io.oblatec.internal.usecase.ResultParamUseCase
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import retrofit2.Response

/**
 *  The base class for service fetchers.
 *  Each service fetcher class has to extend this class by defining a type of response [V] and request param type [P].
 */
internal abstract class BaseServiceFetcher<V : Any, P> :
    ResultParamUseCase<V, ApiError, P>(dispatcher = Dispatchers.IO) {

    /**
     *  This method converts the request result [Result<Response<V>, Throwable>] into a [Result<V, ApiError>].
     *  @param serviceName Service name used for convenient logging.
     *  @param result Result of the request to the service.
     *  @return [Success] in case of successful API execution (HTTP code is 200 and a body is present) or [Failure] in case of error.
     */
    fun toApiResult(
        serviceName: String,
        result: Result<Response<V>, Throwable>,
    ): Result<V, ApiError> {
        // A completed call arrives as Success even for HTTP error codes, so the code is checked
        // here.
        return when (result) {
            is Success -> {
                // Only 200 counts as success; other 2xx codes such as 204 become ServerError.
                if (result.value.code() == HttpURLConnection.HTTP_OK) {
                    val response = result.value.body()
                    if (response != null) {
                        AppLogger.d("Successfully fetched $serviceName: $response")
                        Success(response)
                    } else {
                        AppLogger.d("$serviceName is null")
                        // A 200 without a body is reported as ServerError 500 with no error body.
                        Failure(ApiError.ServerError(HttpURLConnection.HTTP_INTERNAL_ERROR, null))
                    }
                } else {
                    AppLogger.d("Code ${result.value.code()} while fetching $serviceName")
                    Failure(
                        ApiError.ServerError(
                            result.value.code(),
                            result.value.errorBody(),
                        ),
                    )
                }
            }

            is Failure -> {
                AppLogger.d("Error while fetching $serviceName")
                // Any thrown error becomes NetworkError, whatever its type.
                Failure(ApiError.NetworkError(result.error))
            }
        }
    }
}
