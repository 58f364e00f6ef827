package com.belnovo.truckmanager.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belnovo.truckmanager.R

/**
 * getUrl and getApiUrl add no separator: base_url + api_suffix + endpoint. A null context throws
 * IllegalArgumentException.
 */
object Utils {
	fun isOnline(context: Context): Boolean {
		val connectivityManager =
			context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		// With no active network the capabilities are null, which counts as offline.
		val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
		return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
	}
	
	// A path under base_url, such as the game page.
	fun getUrl(path: String, context: Context?): String =
		requireNotNull(context).getString(R.string.base_url) + path
	
	// An endpoint of the game server's API, under base_url + api_suffix.
	fun getApiUrl(endpoint: String, context: Context?): String =
		getUrl(requireNotNull(context).getString(R.string.api_suffix) + endpoint, context)
}
