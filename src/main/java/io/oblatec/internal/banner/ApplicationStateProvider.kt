package io.oblatec.internal.banner

import io.oblatec.internal.lifecycle.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Reports whether the app is in the foreground or background, as a flow and, while tracking, to a
 * callback.
 */
internal interface ApplicationStateProvider {
    val applicationStateFlow: StateFlow<AppState>

    fun startTracking(scope: CoroutineScope, onStateChange: (AppState) -> Unit)

    fun stopTracking()
}
