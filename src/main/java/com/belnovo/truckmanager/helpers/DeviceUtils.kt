/*
 * Gives the device's ANDROID_ID from secure settings, or an empty string when the platform returns
 * null.
 */
package com.belnovo.truckmanager.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object DeviceUtils {
	@SuppressLint("HardwareIds")
	fun getDeviceId(context: Context): String =
		Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
