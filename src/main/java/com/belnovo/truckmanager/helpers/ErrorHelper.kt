/*
 * Shows at most one localized error dialog at a time and tracks it in object-level state shared
 * across callers. showErrorPopup picks a title, message list and optional button label by error
 * type. It then sets the showing flag and type, and for server errors sends a log request on the
 * IO dispatcher. Finally it shows an ErrorDialogFragment whose button reruns the user check under
 * a loader. dismissErrorPopup closes the fragment and clears the flags so a later call can show
 * again.
 */
package com.belnovo.truckmanager.helpers

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.belnovo.truckmanager.MainActivity
import com.belnovo.truckmanager.R
import com.belnovo.truckmanager.enums.PrefKey
import com.belnovo.truckmanager.fragments.ErrorDialogFragment
import com.belnovo.truckmanager.loader.LoaderManager
import com.belnovo.truckmanager.managers.HttpManager
import com.belnovo.truckmanager.managers.LanguageManager
import com.belnovo.truckmanager.managers.SharedPrefsManager
import com.belnovo.truckmanager.updateLocale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

object ErrorHelper {
	var isErrorDialogShowing = false
	var currentErrorType: ErrorType? = null
	private var currentDialogFragment: ErrorDialogFragment? = null
	
	// Show an error dialog with the specified error type
	fun showErrorPopup(context: AppCompatActivity, errorType: ErrorType, additionalMessage: String? = null) {
		// A call made while a dialog is up is dropped, even for a different error type; the flag
		// is cleared only by dismissErrorPopup or by a failed show.
		if (isErrorDialogShowing) return
		
		// Initialize language
		val language = LanguageManager.getInstance().getSavedLanguage()
		val localizedContext = context.updateLocale(language)
		
		// Prepare error message based on type
		val itemId = UUID.randomUUID().toString()
		// The when covers every ErrorType, so a new constant needs a branch here; MAINTENANCE and
		// NO_INTERNET pass a null button text.
		val (title, messages, buttonText) = when (errorType) {
			ErrorType.MAINTENANCE -> {
				// Use the custom maintenance message if given, otherwise the default one
				Triple(ContextCompat.getString(localizedContext, R.string.under_maintenance), listOf(
					ContextCompat.getString(localizedContext, R.string.attention_truckers),
					additionalMessage ?: ContextCompat.getString(localizedContext, R.string.maintenance_msg_1),
					ContextCompat.getString(localizedContext, R.string.in_the_meantime)
				), null)
			}
			
			ErrorType.NO_INTERNET -> {
				Triple(ContextCompat.getString(localizedContext, R.string.no_internet),
					listOf(ContextCompat.getString(localizedContext, R.string.trucks_no_internet)),
					null)
			}
			
			ErrorType.SERVER_DOWN -> {
				Triple(ContextCompat.getString(localizedContext, R.string.server_down),
					listOf(ContextCompat.getString(localizedContext, R.string.attention_truckers),
						ContextCompat.getString(localizedContext, R.string.technical_difficulties)),
					ContextCompat.getString(localizedContext, R.string.retry))
			}
			
			ErrorType.SERVER_ERROR -> {
				Triple(ContextCompat.getString(localizedContext, R.string.something_went_wrong),
					listOf(String.format(ContextCompat.getString(localizedContext, R.string.restart_or_contact),
						ContextCompat.getString(localizedContext, R.string.contact_support)),
						itemId),
					ContextCompat.getString(localizedContext, R.string.ok))
			}
		}
		
		// Log error for server error type
		isErrorDialogShowing = true
		// Flags are set before the dialog is shown; they are cleared again if show() throws below.
		currentErrorType = errorType
		
		if (errorType == ErrorType.SERVER_ERROR) {
			(context as MainActivity).lifecycleScope.launch(Dispatchers.IO) {
				val data = mapOf("user_id" to SharedPrefsManager.getInstance()
					.getLong(PrefKey.USER_ID).toString(),
					"info" to itemId,
					"error" to "NATIVE_ERROR",
					"message" to "",
					"location" to (additionalMessage ?: "API error in native app"),
					"platform" to "android",
					"game_version" to context.packageManager.getPackageInfo(context.packageName, 0).versionName.toString(),
					"component_name" to "")
				
				val httpManager = HttpManager.getInstance()
				httpManager.get(Utils.getApiUrl(context.getString(R.string.error_log_endpoint), context), emptyMap(), data, null)
			}
		}
		
		// Create and show the dialog fragment
		currentDialogFragment = ErrorDialogFragment.newInstance(
			title = title,
			messages = messages,
			buttonText = buttonText,
			onButtonClick = {
				(context as MainActivity).lifecycleScope.launch {
					try {
						// The finally block stops the loader even when checkUser throws, and the
						// exception is discarded.
						LoaderManager.getInstance().startLoader()
						context.checkUser()
					} catch (e: Exception) {
					} finally {
						LoaderManager.getInstance().stopLoader()
					}
				}
			}
		)
		
		// A dialog that fails to show, e.g. after the activity saved its state, leaves room for the next
		try {
			currentDialogFragment?.show(context.supportFragmentManager, "ErrorDialog")
		} catch (e: Exception) {
			currentDialogFragment = null
			isErrorDialogShowing = false
			currentErrorType = null
		}
	}
	
	fun dismissErrorPopup() {
		try {
			// The flags below are reset whether or not dismiss succeeds.
			currentDialogFragment?.dismiss()
			currentDialogFragment = null
		} catch (e: Exception) {
		}
		isErrorDialogShowing = false
		currentErrorType = null
	}
}
