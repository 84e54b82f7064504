package io.oblatec.sdk.displaybanner.listener

/** Why a display banner could not load an ad. */
enum class LoadFailReason {
    UnknownError,
    AuthenticationError,
    InternalError,
    NoAvailableAd,
}
