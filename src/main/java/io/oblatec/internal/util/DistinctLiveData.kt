package io.oblatec.internal.util

import androidx.lifecycle.LiveData

/**
 * Repeated calls on the same LiveData share one cached wrapper while that wrapper is still held.
 */
fun <X> LiveData<X>.distinctUntilChanged() = LiveDataCache.getOrCreate(this)
