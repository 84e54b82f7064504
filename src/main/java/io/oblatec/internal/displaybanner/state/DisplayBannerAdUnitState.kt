/*
 * Pairs network and view state, starting at IDLE and NOT_CREATED.
 */
package io.oblatec.internal.displaybanner.state

internal data class DisplayBannerAdUnitState(
    val networkState: NetworkState = NetworkState.IDLE,
    val viewState: ViewState = ViewState.NOT_CREATED
)
