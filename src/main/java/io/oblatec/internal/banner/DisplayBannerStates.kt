package io.oblatec.internal.banner

/**
 * Reads the current state once, without subscribing to changes.
 */
internal fun DisplayBannerStateHolder.get() = state.value
