/*
 * Coroutine dispatcher that runs blocks on a Handler's looper, by default the main one. The
 * immediate variant runs a block inline when already on that looper and posts it otherwise.
 */
package io.oblatec.internal.util

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.MainCoroutineDispatcher

class HandlerDispatcher(
  private val isImmediate: Boolean,
  private val handler: Handler = Handler(
    Looper.getMainLooper()
  )
) : MainCoroutineDispatcher() {

  private val immediateLazy = lazy { if (isImmediate) this else HandlerDispatcher(true, handler) }

  override val immediate: HandlerDispatcher
    get() = immediateLazy.value

  override fun dispatch(context: CoroutineContext, block: Runnable) {
    if (isDispatchNeeded(context)) {
      // If posting fails, the block is tried again at the front of the queue.
      if (!handler.post(block)) handler.postAtFrontOfQueue(block)
    } else {
      block.run()
    }
  }

  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !isImmediate || (Looper.myLooper() != handler.looper)
}
