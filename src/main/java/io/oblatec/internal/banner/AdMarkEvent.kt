package io.oblatec.internal.banner

/**
 * An event that decides the "AD" mark: Show reveals it, Hide hides it, Other leaves it as is.
 */
internal interface AdMarkEvent {
    interface Show : AdMarkEvent
    interface Hide : AdMarkEvent
    interface Other : AdMarkEvent
}

internal fun interface AdMarkEventListener {
    fun handleEvent(event: AdMarkEvent)
}
