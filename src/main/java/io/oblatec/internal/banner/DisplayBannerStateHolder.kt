/*
 * Keeps the current display banner ad unit state in a StateFlow for observers, starting from a
 * default DisplayBannerAdUnitState unless one is given. Because StateFlow skips equal values,
 * setting a state equal to the current one emits nothing.
 */
package io.oblatec.internal.banner

import io.oblatec.internal.displaybanner.state.DisplayBannerAdUnitState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

internal interface DisplayBannerStateHolder {
    val state: StateFlow<DisplayBannerAdUnitState>

    fun updateState(newState: DisplayBannerAdUnitState)

    class Default(
        initialState: DisplayBannerAdUnitState = DisplayBannerAdUnitState()
    ) : DisplayBannerStateHolder {
        private val mutableState: MutableStateFlow<DisplayBannerAdUnitState> = MutableStateFlow(initialState)
        override val state: StateFlow<DisplayBannerAdUnitState>
            get() = mutableState

        override fun updateState(newState: DisplayBannerAdUnitState) {
            // The lambda ignores the previous value, so this replaces the whole state rather than
            // merging into it.
            mutableState.update { newState }
        }
    }
}
