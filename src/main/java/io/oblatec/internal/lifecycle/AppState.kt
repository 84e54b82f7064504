/*
 * Whether the app is currently in the foreground or the background.
 */
package io.oblatec.internal.lifecycle

internal enum class AppState {
    FOREGROUND,
    BACKGROUND,
}
