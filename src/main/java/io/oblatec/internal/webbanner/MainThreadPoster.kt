package io.oblatec.internal.webbanner

import android.os.Handler
import android.os.Looper

/**
 * A utility that forces actions to be executed on the main UI thread.
 *
 * This interface provides a simple way to ensure that runnable code is posted to
 * the main (UI) thread's message queue for execution.
 */
internal interface MainThreadPoster {

    /**
     * Posts a [Runnable] to be executed on the main (UI) thread.
     *
     * This method provides a simple way to ensure that code is run on the main thread,
     * which is essential for any operations that interact with the Android UI framework.
     * Incorrectly updating a UI element from a background thread will result in a
     * `CalledFromWrongThreadException`.
     *
     * The provided [runnable] is posted to the main thread's message queue and will be
     * executed as soon as the thread is free.
     *
     * @param runnable The work to be executed on the main thread. This can be any
     *                 class that implements the [Runnable] interface, or a simple
     *                 lambda expression.
     */
    fun post(runnable: Runnable)

    /**
     * An implementation of [MainThreadPoster] that uses a [Handler] to post
     * runnables to the main thread's message queue.
     *
     * This class retrieves the main thread's [Looper] and constructs a [Handler]
     * using that looper. When [post] is called, the provided [Runnable] is
     * posted to this handler, ensuring it is executed on the main (UI) thread.
     */
    class HandlerMainThreadPoster : MainThreadPoster {
        // The handler is bound to the main looper when created, so posts from any thread run on
        // the UI thread.
        private val mainHandler = Handler(Looper.getMainLooper())

        // Always enqueues, even on the main thread, so the runnable runs after the current
        // message, never inline. The return value of Handler.post is dropped.
        override fun post(runnable: Runnable) { mainHandler.post(runnable) }
    }
}
