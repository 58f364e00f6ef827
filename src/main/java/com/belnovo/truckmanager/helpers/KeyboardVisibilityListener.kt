/*
 * Reports keyboard show and hide by comparing the root view height with the visible window frame
 * on each global layout; start and stop attach and detach one listener.
 */
package com.belnovo.truckmanager.helpers

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardVisibilityListener(
	private val rootView: View,
	private val onKeyboardVisibilityChanged: (isKeyboardVisible: Boolean, heightDiff: Int) -> Unit
) {
	private var isKeyboardVisible = false
	
	private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
		val r = Rect()
		rootView.getWindowVisibleDisplayFrame(r)
		val screenHeight = rootView.rootView.height
		val keypadHeight = screenHeight - r.height()  // Approximation of actual keypad height
		// More than 15% hidden counts as open: a height of 2000 with a frame of 1400 gives 600,
		// which is above 300, and the callback fires only on a change.
		val visible = keypadHeight > screenHeight * 0.15
		
		if (visible != isKeyboardVisible) {
			isKeyboardVisible = visible
			onKeyboardVisibilityChanged(isKeyboardVisible, keypadHeight)
		}
	}
	
	fun start() {
		rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
	}
	
	fun stop() {
		rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
	}
}
