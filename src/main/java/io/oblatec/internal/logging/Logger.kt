package io.oblatec.internal.logging

/**
 * Interface for logging messages at various log levels and with different levels of detail.
 */
interface Logger {
    /**
     * Adds information about an occurred exception to the logs, including the exception object.
     *
     * @param e        The exception object.
     * @param message Optional message.
     */
    fun d(
        e: Throwable,
        message: String? = null,
    )

    /**
     * Adds information about an occurred exception to the logs, including the exception object.
     *
     * @param message The message.
     * @param e       The exception object.
     */
    fun d(
        message: String,
        e: Throwable,
    )

    /**
     * Adds informative messages to the logs, indicating the device state or business logic.
     *
     * @param message The string message to log.
     */
    fun d(message: String)

    /**
     * Adds information about an occurred exception to the logs, including the exception object.
     *
     * @param e        The exception object.
     * @param message Optional message.
     */
    fun i(
        e: Throwable,
        message: String? = null,
    )

    /**
     * Adds informative messages to the logs, indicating the device state or business logic.
     *
     * @param message The string message to log.
     * @param e       The exception object.
     */
    fun i(
        message: String,
        e: Throwable,
    )

    /**
     * Adds informative messages to the logs, indicating the device state or business logic.
     *
     * @param message The string message to log.
     */
    fun i(message: String)

    /**
     * Adds information about an occurred exception to the logs, including the exception object.
     *
     * @param e        The exception object.
     * @param message Optional message.
     */
    fun w(
        e: Throwable,
        message: String? = null,
    )

    /**
     * Adds warn level log messages.
     *
     * @param message String message to log.
     * @param e       The exception object.
     */
    fun w(
        message: String,
        e: Throwable,
    )

    /**
     * Adds warn level log messages.
     *
     * @param message String message to log.
     */
    fun w(message: String)

    /**
     * Adds information about an occurred exception to the logs, including the exception object.
     *
     * @param e        The exception object.
     * @param message Optional message.
     */
    fun e(
        e: Throwable,
        message: String? = null,
    )

    /**
     * Adds error level log messages.
     *
     * @param message String message to log.
     * @param e       The exception object.
     */
    fun e(
        message: String,
        e: Throwable? = null,
    )
}
