/*
 * Keeps at most one OMID session in an atomic reference. Creating a session first takes out and
 * stops the previous one, and stopping clears the reference before calling stopSession, so a stop
 * that throws still leaves the store empty. Exceptions are logged, not thrown.
 */
package io.oblatec.internal.omsdk

import io.oblatec.internal.logging.Logger
import io.oblatec.internal.omid.OmidSession
import io.oblatec.internal.omid.OmidSessionFactory
import java.util.concurrent.atomic.AtomicReference

internal interface OmSdkSessionStore {
  fun get(): OmidSession?

  fun createAndStore(): OmidSession?

  fun stopAndClear()

  class OmSdkSessionStoreImpl(
    private val omSdkFactory: OmidSessionFactory,
    private val logger: Logger
  ) : OmSdkSessionStore {
    private val sessionRef = AtomicReference<OmidSession?>(null)

    override fun get(): OmidSession? = sessionRef.get()

    override fun createAndStore(): OmidSession? {
      return try {
        // The slot is emptied before create() runs, so if creation throws, get() returns null
        // rather than the stopped session.
        sessionRef.getAndSet(null)?.stopSession()
        omSdkFactory.create().also {
          sessionRef.set(it)
          logger.d("Created and stored new OM SDK instance")
        }
      } catch (e: Exception) {
        logger.e("Failed to create OM SDK instance", e)
        null
      }
    }

    override fun stopAndClear() {
      sessionRef.getAndSet(null)?.let {
        try {
          it.stopSession()
          logger.d("Stopped and cleared OM SDK instance")
        } catch (e: Exception) {
          logger.e("Error stopping OM SDK instance", e)
        }
      }
    }
  }
}
