package io.oblatec.internal.util

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import java.util.WeakHashMap

internal object LiveDataCache {
  private val cache = WeakHashMap<LiveData<*>, LiveData<*>>()

  @MainThread
  fun <X> wrapWithMediator(data: LiveData<X>): LiveData<X> {
    return MediatorLiveData<X>().apply {
      addSource(data) { value -> updateMediatorValue(this, value) }
    }
  }

  private fun <X> updateMediatorValue(
    outputLiveData: MediatorLiveData<X>,
    value: X?
  ) {
    // Equal values are skipped, so a null first value is never emitted.
    if (outputLiveData.value != value) outputLiveData.value = value
  }

  @MainThread
  fun <X> getOrCreate(source: LiveData<X>): LiveData<X> = cache.getOrPut(source) { wrapWithMediator(source) } as LiveData<X>
}
