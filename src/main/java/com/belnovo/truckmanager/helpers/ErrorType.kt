package com.belnovo.truckmanager.helpers

/**
 * Enum representing different error types that can be encountered in the app.
 */
enum class ErrorType {
	/**
	 * Shows an optional custom message in place of the default one.
	 */
	MAINTENANCE,    // Error indicating the system is under maintenance.
	SERVER_DOWN,    // Error indicating the server is down.
	NO_INTERNET,    // Error indicating no internet connectivity.
	/**
	 * The only type that is sent to the error log.
	 */
	SERVER_ERROR    // Error indicating a server-related issue.
}
