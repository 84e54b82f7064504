/*
 * Builds a new OmidSessionImpl on each create call, passing along the shared logger, dispatcher
 * provider and providers. Partner, state references and coroutine scope fall to the constructor
 * defaults, so every session starts with empty state.
 */
package io.oblatec.internal.omid

import io.oblatec.internal.logging.Logger
import io.oblatec.internal.util.DispatcherProvider

internal interface OmidSessionFactory {
    /**
     * Construct a new OMID session instance.
     */
    fun create(): OmidSession

    class OmidSessionFactoryImpl(
        private val logger: Logger,
        private val dispatcherProvider: DispatcherProvider,
        private val resourceProvider: ResourceProvider,
        private val omidJsProvider: OmidJsProvider,
        private val verificationResourceProvider: VerificationResourceProvider
    ) : OmidSessionFactory {
        override fun create(): OmidSession {
            return OmidSession.OmidSessionImpl(
                logger = logger,
                resourceProvider = resourceProvider,
                omidJsProvider = omidJsProvider,
                verificationResourceProvider = verificationResourceProvider,
                dispatcherProvider = dispatcherProvider
            )
        }
    }
}
