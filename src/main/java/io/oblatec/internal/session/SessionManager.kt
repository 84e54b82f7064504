/*
 * Gives one random UUID session id per instance, fixed for that instance's lifetime.
 */
package io.oblatec.internal.session

import java.util.UUID

internal interface SessionManager {
    fun getSessionID(): String

    /** One session per initialization. */
    class Default : SessionManager {
        private val sessionId = UUID.randomUUID().toString()

        override fun getSessionID(): String = sessionId
    }
}
