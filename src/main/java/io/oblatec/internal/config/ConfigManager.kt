package io.oblatec.internal.config

import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.RequestRetrier
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.internal.util.ErrorHandler

interface ConfigManager {
    /** The server's config once fetched, the defaults before. */
    val globalConfig: GlobalConfig

    /** Fetches the config, retrying as the retry settings say; on success it becomes [globalConfig]. */
    suspend fun fetchConfig(appKey: String): Result<GlobalConfig, Throwable>

    class Default internal constructor(
        private val appConfigFetcher: AppConfigFetcher,
        private val requestRetrier: RequestRetrier,
        private val networkManager: NetworkManager,
    ) : ConfigManager {
        @Volatile
        override var globalConfig: GlobalConfig = GlobalConfig()
            private set

        override suspend fun fetchConfig(appKey: String): Result<GlobalConfig, Throwable> {
            while (true) {
                when (val result = appConfigFetcher(appKey)) {
                    is Success -> {
                        requestRetrier.reset(RequestRetrier.CONFIG)
                        globalConfig = result.value
                        return result
                    }
                    // processError returns null when it waited for a retry.
                    is Failure -> ErrorHandler.processError(
                        result, requestRetrier, networkManager, RequestRetrier.CONFIG,
                    )?.let { return it }
                }
            }
        }
    }
}
