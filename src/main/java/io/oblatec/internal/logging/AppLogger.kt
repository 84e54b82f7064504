/*
 * Implements Logger by forwarding each call to Timber at the matching level, with every call gated
 * by a mutable enable flag. Initialization plants a debug tree only when no tree is planted yet,
 * so trees installed earlier elsewhere are kept as they are.
 */
package io.oblatec.internal.logging

import timber.log.Timber

internal object AppLogger : Logger {
    init {
        // Runs once, on first access to the object; checking the forest first avoids adding a
        // DebugTree beside trees that are already planted.
        if (Timber.forest().isEmpty()) {
            Timber.plant(Timber.DebugTree())
        }
    }

    /**
     * When false, every method returns without calling Timber.
     */
    var isLoggingEnabled = true

    override fun d(message: String) {
        if (isLoggingEnabled) Timber.d(message)
    }

    /**
     * Timber takes the throwable first, so the message-first overloads swap the arguments.
     */
    override fun e(message: String, e: Throwable?) {
        if (isLoggingEnabled) Timber.e(e, message)
    }

    override fun i(message: String) {
        if (isLoggingEnabled) Timber.i(message)
    }

    override fun w(message: String) {
        if (isLoggingEnabled) Timber.w(message)
    }

    /**
     * The throwable-first overloads already match Timber's argument order, so their arguments pass
     * straight through, including a null message.
     */
    override fun d(e: Throwable, msg: String?) {
        if (isLoggingEnabled) Timber.d(e, msg)
    }

    override fun i(e: Throwable, msg: String?) {
        if (isLoggingEnabled) Timber.i(e, msg)
    }

    override fun w(message: String, e: Throwable) {
        if (isLoggingEnabled) Timber.w(e, message)
    }

    override fun e(throwable: Throwable, msg: String?) {
        if (isLoggingEnabled) Timber.e(throwable, msg)
    }

    override fun d(message: String, e: Throwable) {
        if (isLoggingEnabled) Timber.d(e, message)
    }

    override fun i(message: String, e: Throwable) {
        if (isLoggingEnabled) Timber.i(e, message)
    }

    override fun w(throwable: Throwable, msg: String?) {
        if (isLoggingEnabled) Timber.w(throwable, msg)
    }
}
