/*
 * Three connectivity states for code that tracks the network.
 */
package buzz.flicka.tv.core.network

enum class ConnectivityState {
    AVAILABLE,
    LOST,
    RECONNECTING
}
