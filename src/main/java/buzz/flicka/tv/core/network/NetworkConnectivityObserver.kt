/*
 * Tracks whether the device can reach the internet through Android's ConnectivityManager, both as
 * a one-shot query and as a stream of changes. currentState inspects the active network's
 * capabilities once. observe registers a callback for internet-capable networks only while a
 * collector is attached; each callback event is emitted downstream and also written into the
 * shared state flow. That state flow is seeded from currentState at construction and changes only
 * while some observe flow is being collected.
 */
package buzz.flicka.tv.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Observes network connectivity changes using ConnectivityManager.
 */
class NetworkConnectivityObserver(private val context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Initialized after connectivityManager because property initializers run in declaration
     * order, so currentState can safely use it here.
     */
    private val _state = MutableStateFlow(currentState())
    val state: StateFlow<ConnectivityState> = _state.asStateFlow()

    fun observe(): Flow<ConnectivityState> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // The internet-capable networks that are up; losing one of several leaves the others.
            private val networks = mutableSetOf<Network>()

            override fun onAvailable(network: Network) {
                networks.add(network)
                val newState = ConnectivityState.AVAILABLE
                trySend(newState)
                _state.value = newState
            }

            // The network stays in the set here; only the later onLost removes it.
            override fun onLosing(network: Network, maxMsToLive: Int) {
                // Treat "losing" as reconnecting
                val newState = ConnectivityState.RECONNECTING
                trySend(newState)
                _state.value = newState
            }

            override fun onLost(network: Network) {
                networks.remove(network)
                // With Wi-Fi and Ethernet both up, losing Wi-Fi leaves one network, so the state
                // stays AVAILABLE; only losing the last one reports LOST.
                val newState = if (networks.isEmpty()) ConnectivityState.LOST else ConnectivityState.AVAILABLE
                trySend(newState)
                _state.value = newState
            }

            override fun onUnavailable() {
                val newState = ConnectivityState.LOST
                trySend(newState)
                _state.value = newState
            }
        }

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(request, callback)

        // Emit initial state
        trySend(currentState())

        // Keeps the callbackFlow open until the collector cancels, then unregisters this
        // collector's callback so it does not stay registered.
        awaitClose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }.distinctUntilChanged()

    /**
     * Reports AVAILABLE only when the active network has both INTERNET and VALIDATED, so an
     * unvalidated network reads as LOST here, whereas onAvailable in observe does not check
     * validation.
     */
    fun currentState(): ConnectivityState {
        val network = connectivityManager.activeNetwork ?: return ConnectivityState.LOST
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return ConnectivityState.LOST
        return if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            ConnectivityState.AVAILABLE
        } else {
            ConnectivityState.LOST
        }
    }

    fun isOnline(): Boolean = currentState() == ConnectivityState.AVAILABLE
}
