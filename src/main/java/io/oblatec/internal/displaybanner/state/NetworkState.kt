package io.oblatec.internal.displaybanner.state

/** Where the banner's ad request stands. */
internal enum class NetworkState {
    IDLE,
    LOADING,
    LOADED,
    FAILED,
}
