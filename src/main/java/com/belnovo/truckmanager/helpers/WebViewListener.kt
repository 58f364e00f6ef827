/*
 * Single-method callback interface; implementers supply onWebViewReady.
 */
package com.belnovo.truckmanager.helpers

interface WebViewListener {
	fun onWebViewReady()
}
