/*
 * Creates a new, independent DisplayBannerStateHolder.Default on every call, with either the
 * default initial state or the one supplied, so holders never share state.
 */
package io.oblatec.internal.banner

import io.oblatec.internal.displaybanner.state.DisplayBannerAdUnitState

internal interface DisplayBannerStateHolderFactory {
    fun create(): DisplayBannerStateHolder
    fun create(initialState: DisplayBannerAdUnitState): DisplayBannerStateHolder

    class Default : DisplayBannerStateHolderFactory {
        override fun create(): DisplayBannerStateHolder = DisplayBannerStateHolder.Default()
        override fun create(initialState: DisplayBannerAdUnitState): DisplayBannerStateHolder =
            DisplayBannerStateHolder.Default(initialState)
    }
}
