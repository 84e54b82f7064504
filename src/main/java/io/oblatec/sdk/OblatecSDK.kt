package io.oblatec.sdk

import android.content.Context
import io.oblatec.internal.core.AppComponent
import io.oblatec.internal.core.OblatecSDKCore
import io.oblatec.internal.error.isPidValid
import io.oblatec.internal.initialization.SdkInitializationState
import io.oblatec.internal.logging.AppLogger
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Success
import io.oblatec.internal.util.HandlerDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The SDK's entry point: the host app calls [initialize] once with its app key, and reports its
 * pause/resume so running ads can stop and go on with it.
 */
object OblatecSDK {
    internal const val SDK_VERSION = "1.0.0"

    /** Dispatches on the main looper; every SDK view and listener call goes through it. */
    val OBLATEC_MAIN_THREAD_DISPATCHER: HandlerDispatcher = HandlerDispatcher(false)

    /** The ad server's base URL. The host may change it before [initialize]. */
    @JvmStatic
    var serverUrl: String = "http://127.0.0.1:8089/"

    internal lateinit var oblatecSDKCore: OblatecSDKCore

    private val pausedFlow = MutableStateFlow(false)
    val isPausedFlow: StateFlow<Boolean> = pausedFlow.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var initJob: Job? = null

    /**
     * Starts the SDK: checks the app key, wires the components and fetches the app config. The SDK
     * counts as initialized only once the config has arrived. A later call starts over.
     */
    @JvmStatic
    @Synchronized
    fun initialize(context: Context, appKey: String) {
        if (!appKey.isPidValid()) {
            AppLogger.e("Invalid app key \"$appKey\": it must be digits only. OblatecSDK is not initialized.")
            return
        }
        initJob?.cancel()
        SdkInitializationState.isInitialized = false
        val core = OblatecSDKCore(AppComponent(context.applicationContext, appKey, serverUrl))
        oblatecSDKCore = core
        initJob = scope.launch {
            when (val result = core.appComponent.configManager.fetchConfig(appKey)) {
                is Success -> {
                    SdkInitializationState.isInitialized = true
                    AppLogger.i("OblatecSDK initialized")
                }
                is Failure -> AppLogger.e("OblatecSDK initialization failed", result.error)
            }
        }
    }

    @JvmStatic
    fun isInitialized(): Boolean = SdkInitializationState.isInitialized

    /** Call from the host activity's onPause. */
    @JvmStatic
    fun onPause() {
        pausedFlow.value = true
    }

    /** Call from the host activity's onResume. */
    @JvmStatic
    fun onResume() {
        pausedFlow.value = false
    }

    fun isSdkCurrenlyPaused(): Boolean = pausedFlow.value
}
