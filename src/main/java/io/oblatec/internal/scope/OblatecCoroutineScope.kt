package io.oblatec.internal.scope

import io.oblatec.sdk.OblatecSDK
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * A coroutine scope for the Oblatec SDK with the following characteristics:
 * - Runs on the main thread dispatcher
 * - Uses a SupervisorJob to prevent child coroutine failures from propagating
 * - Contains a custom exception handler that silently ignores all exceptions
 */
internal class OblatecCoroutineScope : CoroutineScope {
  private val job = SupervisorJob()
  /**
   * Registered under CoroutineExceptionHandler's key, so it takes the place of the default handler
   * for uncaught failures in this scope.
   */
  private val exceptionHandler = SilentExceptionHandler(CoroutineExceptionHandler)

  override val coroutineContext: CoroutineContext =
      OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER + job + exceptionHandler

  /**
   * Custom exception handler that silently ignores all exceptions.
   */
  class SilentExceptionHandler(key: CoroutineContext.Key<*>) :
      AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Uncaught failures of launched children end here and are dropped; the supervisor keeps the
     * scope and its other children running.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      // Silently ignore all exceptions
    }
  }
}
