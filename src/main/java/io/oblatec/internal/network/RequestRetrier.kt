package io.oblatec.internal.network

import io.oblatec.internal.error.ApiError
import io.oblatec.internal.logging.AppLogger
import io.oblatec.internal.result.Failure
import io.oblatec.sdk.advertisement.data.AdRequestRetry
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

/**
 * Decides per request name whether a failed request is tried again, as the matching
 * [AdRequestRetry] says: up to `retries` times, each after `delay` ms. A name with no setting is
 * never retried.
 */
internal class RequestRetrier(private val retrySettings: () -> List<AdRequestRetry>) {
    private val attempts = ConcurrentHashMap<String, Int>()

    /** Waits the delay and returns true when the request should be sent again. */
    suspend fun retryFetch(failure: Failure<out ApiError>, requestType: String): Boolean {
        val setting = retrySettings().firstOrNull { it.name == requestType }
        val done = attempts[requestType] ?: 0
        if (setting == null || done >= setting.retries) {
            // Giving up starts the count afresh for the next request of this name.
            attempts.remove(requestType)
            AppLogger.w("Giving up $requestType after $done retries: ${failure.error}")
            return false
        }
        attempts[requestType] = done + 1
        AppLogger.d("Retrying $requestType (${done + 1}/${setting.retries}) in ${setting.delay} ms")
        delay(setting.delay.toLong())
        return true
    }

    /** Called after a success, so later failures get the full number of retries. */
    fun reset(requestType: String) {
        attempts.remove(requestType)
    }

    companion object {
        const val CONFIG = "config"
    }
}
