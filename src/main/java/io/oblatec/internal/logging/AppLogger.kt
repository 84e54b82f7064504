package io.oblatec.internal.logging

import io.oblatec.internal.logtree.DebugLogTree
import io.oblatec.internal.logbackend.LoggerBackend

internal object AppLogger : Logger {
    init {
        // Plants the debug tree only when none is planted, so trees planted earlier are kept.
        if (LoggerBackend.forest().isEmpty()) {
            LoggerBackend.plant(DebugLogTree())
        }
    }

    /**
     * When false, every method returns without calling LoggerBackend.
     */
    var isLoggingEnabled = true

    override fun d(message: String) {
        if (isLoggingEnabled) LoggerBackend.d(message)
    }

    /**
     * LoggerBackend takes the throwable first, so the message-first overloads swap the arguments.
     */
    override fun e(message: String, e: Throwable?) {
        if (isLoggingEnabled) LoggerBackend.e(e, message)
    }

    override fun i(message: String) {
        if (isLoggingEnabled) LoggerBackend.i(message)
    }

    override fun w(message: String) {
        if (isLoggingEnabled) LoggerBackend.w(message)
    }

    override fun d(e: Throwable, msg: String?) {
        if (isLoggingEnabled) LoggerBackend.d(e, msg)
    }

    override fun i(e: Throwable, msg: String?) {
        if (isLoggingEnabled) LoggerBackend.i(e, msg)
    }

    override fun w(message: String, e: Throwable) {
        if (isLoggingEnabled) LoggerBackend.w(e, message)
    }

    override fun e(throwable: Throwable, msg: String?) {
        if (isLoggingEnabled) LoggerBackend.e(throwable, msg)
    }

    override fun d(message: String, e: Throwable) {
        if (isLoggingEnabled) LoggerBackend.d(e, message)
    }

    override fun i(message: String, e: Throwable) {
        if (isLoggingEnabled) LoggerBackend.i(e, message)
    }

    override fun w(throwable: Throwable, msg: String?) {
        if (isLoggingEnabled) LoggerBackend.w(throwable, msg)
    }
}
