/*
 * Gives the IO and main dispatchers behind an interface. Default reads the main one from
 * OblatecSDK on every access instead of keeping it.
 */
package io.oblatec.internal.util

import io.oblatec.sdk.OblatecSDK
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal interface DispatcherProvider {
    val io: CoroutineDispatcher
    val main: CoroutineDispatcher

    class Default : DispatcherProvider {
        override val io: CoroutineDispatcher = Dispatchers.IO
        override val main: CoroutineDispatcher get() = OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER
    }
}
