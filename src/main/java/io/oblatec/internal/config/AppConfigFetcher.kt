/*
 * Asks the server's config endpoint for the config of the given app key. The result, whether the
 * fetched value or a caught exception, goes to toApiResult under the label "app config", which
 * turns it into the ApiError-typed result.
 */
package io.oblatec.internal.config

import io.oblatec.internal.error.ApiError
import io.oblatec.internal.network.BaseServiceFetcher
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success

/** Fetches the app config for an app key (the param). */
internal class AppConfigFetcher(private val networkManager: NetworkManager) :
    BaseServiceFetcher<GlobalConfig, String>() {

    override suspend fun execute(param: String): Result<GlobalConfig, ApiError> {
        val result = try {
            Success(networkManager.api.getConfig(param))
        } catch (e: Exception) {
            // Any exception from the request, such as a network failure, becomes a Failure instead
            // of propagating.
            Failure(e)
        }
        return toApiResult("app config", result)
    }
}
