/*
 * Network reachability as exactly two states, with no unknown or partial value.
 */
package io.oblatec.sdk.network

enum class ConnectionState {
    CONNECTED,
    DISCONNECTED,
}
