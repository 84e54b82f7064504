package io.oblatec.internal.util

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import java.lang.ref.WeakReference
import java.util.WeakHashMap

internal object LiveDataCache {
  // The wrapper holds its source, so the map holds it weakly too, or no key would ever be freed.
  private val cache = WeakHashMap<LiveData<*>, WeakReference<LiveData<*>>>()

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
  fun <X> getOrCreate(source: LiveData<X>): LiveData<X> =
    (cache[source]?.get() ?: wrapWithMediator(source).also { cache[source] = WeakReference(it) }) as LiveData<X>
}
