package io.oblatec.internal.initialization

/** True only once the app config of the current initialization has arrived. */
internal object SdkInitializationState {
    @Volatile
    var isInitialized: Boolean = false
}
