/*
 * Serves as the Firebase entry point. It forwards every received message to NotificationManager,
 * and registers each refreshed token only once NotificationManager has been initialized.
 */
package com.belnovo.truckmanager.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class TruckFirebaseMessagingService : FirebaseMessagingService() {

  override fun onMessageReceived(message: RemoteMessage) {
    super.onMessageReceived(message)
    NotificationManager.handlePushReceived(message, applicationContext)
  }

  override fun onNewToken(token: String) {
    if (!NotificationManager.isInitialized) return
    super.onNewToken(token)
    NotificationManager.registerFcmToken(token, applicationContext)
  }
}
