package com.belnovo.truckmanager.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback

/**
 * Monitors network connectivity changes and notifies via a callback.
 */
class NetworkMonitor(context: Context) {
	private val connectivityManager =
		context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	/**
	 * Not changed here; callers set and read it to detect a reconnection after a loss.
	 */
	var wasLost = false // Flag to track if the network was previously lost.
	
	/**
	 * Registers a network callback to receive network change notifications.
	 *
	 * @param networkCallback The callback to receive network change events.
	 */
	fun registerNetworkCallback(networkCallback: NetworkCallback) {
		// Tracks only the system default network, so events follow switches such as Wi-Fi to
		// mobile.
		connectivityManager.registerDefaultNetworkCallback(networkCallback)
	}
	
	/**
	 * Unregisters the given network callback to stop receiving network change notifications.
	 *
	 * @param networkCallback The callback to unregister.
	 */
	fun unregisterNetworkCallback(networkCallback: NetworkCallback) {
		// The callback must be the same instance that was registered.
		connectivityManager.unregisterNetworkCallback(networkCallback)
	}
}
