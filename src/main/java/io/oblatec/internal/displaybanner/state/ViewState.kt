package io.oblatec.internal.displaybanner.state

/** Where the banner's view stands. */
internal enum class ViewState {
    NOT_CREATED,
    CREATED,
    SHOWING,
    SHOWN,
    DESTROYED,
}
