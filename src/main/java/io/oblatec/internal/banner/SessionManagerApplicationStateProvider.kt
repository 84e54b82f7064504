/*
 * Mirrors the SDK's paused flag as an app foreground/background state. The flow starts from the
 * paused check made at construction, and startTracking subscribes to OblatecSDK.isPausedFlow in the
 * caller's scope, mapping each value (paused means BACKGROUND) into both the flow and the
 * callback. stopTracking cancels that subscription.
 */
package io.oblatec.internal.banner

import io.oblatec.internal.lifecycle.AppState
import io.oblatec.sdk.OblatecSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class SessionManagerApplicationStateProvider : ApplicationStateProvider {

    private val stateFlow = MutableStateFlow(
        if (OblatecSDK.isSdkCurrenlyPaused()) AppState.BACKGROUND else AppState.FOREGROUND
    )

    override val applicationStateFlow: StateFlow<AppState>
        get() = stateFlow.asStateFlow()

    private var job: Job? = null

    override fun startTracking(scope: CoroutineScope, onStateChange: (AppState) -> Unit) {
        // Cancelling any earlier job first keeps a single collector alive, so repeated starts
        // never deliver each change twice.
        stopTracking()
        job = OblatecSDK.isPausedFlow
            .onEach { isPaused ->
                val state = if (isPaused) AppState.BACKGROUND else AppState.FOREGROUND
                stateFlow.value = state
                onStateChange(state)
            }
            .launchIn(scope)
    }

    override fun stopTracking() {
        job?.cancel()
        job = null
    }
}
