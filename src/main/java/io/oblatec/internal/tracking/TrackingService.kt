/*
 * Posts tracking events to the server's track endpoint on the IO dispatcher. It reports acceptance
 * as a Boolean instead of throwing.
 */
package io.oblatec.internal.tracking

import io.oblatec.internal.logging.AppLogger
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.util.DispatcherProvider
import kotlinx.coroutines.withContext

internal interface TrackingService {
    /** Sends one event with the ad's tracking payload; true when the server accepted it. */
    suspend fun track(event: String, payload: String): Boolean

    class Default(
        private val networkManager: NetworkManager,
        private val dispatcherProvider: DispatcherProvider,
    ) : TrackingService {
        override suspend fun track(event: String, payload: String): Boolean = withContext(dispatcherProvider.io) {
            try {
                // Any non-2xx reply counts as rejected; the response body is not read.
                val accepted = networkManager.api.track(TrackingEvent(event, payload)).isSuccessful
                if (!accepted) AppLogger.w("Tracking event $event was not accepted")
                accepted
            } catch (e: Exception) {
                AppLogger.w(e, "Unable to send tracking event $event")
                false
            }
        }
    }
}
