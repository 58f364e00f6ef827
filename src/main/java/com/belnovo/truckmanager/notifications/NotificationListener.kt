/*
 * A callback that receives a LocalNotification. As a fun interface it can be written as a lambda.
 */
package com.belnovo.truckmanager.notifications

// Notification listener interface
fun interface NotificationListener {
    fun onNotificationReceived(message: LocalNotification)
}
