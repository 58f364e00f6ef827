/*
 * Connects Firebase Cloud Messaging, the app's screens and a remote notification service. init
 * asks MainActivity for notification permission. Once it is granted, initNotifications sets
 * isInitialized, creates the channel and fetches the FCM token, which registerFcmToken stores and
 * sends along with the user id. Incoming messages go through handlePushReceived, which reports
 * delivery and hands a LocalNotification to every attached listener. showLocalNotification posts
 * the system notification, whose tap intent carries the message data back to MainActivity, and
 * handlePushClicked reports the click. Every server call is a GET request launched on the IO
 * dispatcher, and its outcome is only logged.
 */
package com.belnovo.truckmanager.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.belnovo.truckmanager.MainActivity
import com.belnovo.truckmanager.R
import com.belnovo.truckmanager.enums.PrefKey
import com.belnovo.truckmanager.helpers.DeviceUtils
import com.belnovo.truckmanager.managers.HttpManager
import com.belnovo.truckmanager.managers.SharedPrefsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.TimeZone

object NotificationManager {
  private const val NOTIFICATION_SERVICE_URL = "https://notifications.gamestudio.example"
  private const val REGISTER_DEVICE_ENDPOINT = "/api/register-device"
  private const val UNREGISTER_DEVICE_ENDPOINT = "/api/unregister-device"
  private const val LOG_DELIVERED_ENDPOINT = "/api/log-message-delivered"
  private const val LOG_CLICK_ENDPOINT = "/api/log-message-clicked"
  private const val CHANNEL_ID = "pn_channel"
  private const val CHANNEL_NAME = "Push Notifications Channel"
  private const val CHANNEL_DESCRIPTION = "This is the channel for all push notifications"

  /**
   * Becomes true only after permission is granted and is never reset here. While it is false,
   * registerFcmToken and the service's onNewToken do nothing.
   */
  var isInitialized = false
  /**
   * An immutable list that is replaced on each attach or detach, so a dispatch loop always walks a
   * snapshot. Attaching the same listener twice delivers each message to it twice, and one detach
   * removes only one of those entries.
   */
  private var notificationListeners = listOf<NotificationListener>()

  fun init(context: Context) {
    // The cast throws ClassCastException for any other context, so init must be called with the
    // MainActivity instance.
    val activity = (context as MainActivity)
    // The callback may run later. On denial nothing is set up and isInitialized stays false.
    activity.askNotificationPermission { isGranted ->
      if (isGranted) {
        initNotifications(context)
      }
      else {
        Log.d("Notification", "Notification permission denied")
      }
    }
  }

  fun initNotifications(context: Context) {
    // This is set before initPushHandlers so that the asynchronous token callback passes
    // registerFcmToken's initialization check.
    isInitialized = true
    createNotificationChannel(context)
    initPushHandlers(context)
  }

  fun attachNotificationListener(listener: NotificationListener) {
    notificationListeners = notificationListeners + listener
  }

  fun detachNotificationListener(listener: NotificationListener) {
    notificationListeners = notificationListeners - listener
  }

  private fun initPushHandlers(context: Context) {
    // The token arrives asynchronously and is registered only when that request succeeds.
    FirebaseMessaging.getInstance().token.addOnSuccessListener {
      registerFcmToken(it, context)
    }
    FirebaseMessaging.getInstance().subscribeToTopic("general")

    FirebaseMessaging.getInstance().setAutoInitEnabled(true)
  }

  fun handlePushReceived(message: RemoteMessage, context: Context) {
    // The delivery report runs in a background coroutine, so it does not delay the listeners
    // below.
    logMessageDelivered(message, context)

    notificationListeners.forEach { listener ->
      listener.onNotificationReceived(
        LocalNotification(message)
      )
    }
  }

  fun handlePushClicked(messageId: String, context: Context) {
    logMessageClicked(messageId, context)
  }

  fun showLocalNotification(message: LocalNotification, context: Context) {
    // Without POST_NOTIFICATIONS permission, the method returns silently and nothing is shown.
    if (ActivityCompat.checkSelfPermission(
        context,
        android.Manifest.permission.POST_NOTIFICATIONS
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      return
    }

    // A localization key wins over the plain title: the key is resolved by name among the string
    // resources and formatted with its arguments. An unknown name gives identifier 0, and
    // getString then throws Resources.NotFoundException.
    val title = message.titleLocalizationKey?.let { key ->
      String.format(
        context.getString(
          context.resources.getIdentifier(
            key,
            "string",
            context.packageName
          )
        ),
        *message.titleLocalizationArgs.copyOf()
      )
    } ?: message.title
    val body = message.bodyLocalizationKey?.let { key ->
      String.format(
        context.getString(
          context.resources.getIdentifier(
            key,
            "string",
            context.packageName
          )
        ),
        *message.bodyLocalizationArgs.copyOf()
      )
    } ?: message.body
    // Derived from the message id so that repeated ids replace one notification, and its pending
    // intent, which uses it as request code. Hash collisions between different ids also replace
    // each other.
    val notificationId = message.messageId.hashCode()

    val intent = Intent(context, MainActivity::class.java).apply {
      // Used together, these flags start MainActivity in a fresh task and clear whatever was in it
      // before.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      // The message id is added to the payload so it reaches MainActivity with the data. A data
      // key named message_id would be overwritten.
      val json = JSONObject(message.data).apply {
        put("message_id", message.messageId)
      }
      putExtra("message_data", json.toString())
    }

    // Create a PendingIntent for the notification
    val pendingIntent = PendingIntent.getActivity(
      context, notificationId, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // Create and show the notification
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_launcher)
      .setContentTitle(title)
      .setContentText(body)
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .build()

    // Posting with an id that is already showing replaces that notification.
    NotificationManagerCompat.from(context).notify(notificationId, notification)
  }

  /**
   * Creating a channel whose id already exists does not duplicate it. It only updates the name and
   * description.
   */
  private fun createNotificationChannel(context: Context) {
    val channel = NotificationChannel(
      CHANNEL_ID,
      CHANNEL_NAME,
      android.app.NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = CHANNEL_DESCRIPTION
    }
    val notificationManager: android.app.NotificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
    notificationManager.createNotificationChannel(channel)
  }

  /**
   * Called both from the token fetch and from the messaging service on refresh.
   */
  fun registerFcmToken(token: String?, context: Context) {
    if (!isInitialized) {
      Log.e("Notification", "NotificationManager is not initialized")
      return
    }
    if (token == null) return

    // The token is saved before the user check, so unregisterFcmToken can find it later even if
    // registration is skipped here.
    SharedPrefsManager.getInstance().putString(PrefKey.FCM_TOKEN, token)

    val userId = SharedPrefsManager.getInstance().getLong(PrefKey.USER_ID)
    // A user id of 0 counts as no user: the token stays stored but is not sent to the service.
    if (userId == 0L) {
      Log.e("Notification", "User ID is null, cannot register FCM token")
      return
    }

    // Prepare parameters
    val params = mapOf(
      "api_token" to ContextCompat.getString(context, R.string.notification_service_api_token),
      "user_id" to userId.toString(),
      "token" to token,
      "type" to "1",
      "device_id" to DeviceUtils.getDeviceId(context),
      "app_version" to "24.1.1",
      "timezone" to TimeZone.getDefault().id
    )

    // GlobalScope is not tied to any lifecycle, so the request continues after the caller is gone.
    GlobalScope.launch(Dispatchers.IO) {
      val result = HttpManager.getInstance().get(
        url = NOTIFICATION_SERVICE_URL + REGISTER_DEVICE_ENDPOINT,
        params = params,
        context = null
      )

      result
        .onSuccess {
          Log.d("Notification", "FCM token registered successfully")
        }
        .onFailure {
          Log.e("Notification", "FCM token registration failed: $result")
        }
    }
  }

  fun unregisterFcmToken(context: Context) {
    // This needs only a stored token, not isInitialized, so it can run even when this session
    // never initialized notifications.
    val fcmToken = SharedPrefsManager.getInstance().getString(PrefKey.FCM_TOKEN)
    if (fcmToken == null) {
      return
    }

    val userId = SharedPrefsManager.getInstance().getLong(PrefKey.USER_ID)
    if (userId == 0L) {
      Log.e("Notification", "User ID is null, cannot unregister FCM token")
      return
    }

    // Prepare parameters
    val params = mapOf(
      "api_token" to ContextCompat.getString(context, R.string.notification_service_api_token),
      "user_id" to userId.toString(),
      "token" to fcmToken
    )

    GlobalScope.launch(Dispatchers.IO) {
      val result = HttpManager.getInstance().get(
        url = NOTIFICATION_SERVICE_URL + UNREGISTER_DEVICE_ENDPOINT,
        params = params,
        context = null
      )

      result
        .onSuccess {
          Log.d("Notification", "FCM token unregistered successfully")
        }
        .onFailure {
          Log.e("Notification", "FCM token unregistration failed: $result")
        }
    }
  }

  private fun logMessageDelivered(message: RemoteMessage, context: Context) {
    // Messages without an id are not reported as delivered.
    val messageId = message.messageId ?: return
    val params = mapOf(
      "api_token" to ContextCompat.getString(context, R.string.notification_service_api_token),
      "id" to messageId
    )

    GlobalScope.launch(Dispatchers.IO) {
      val result = HttpManager.getInstance().get(
        url = NOTIFICATION_SERVICE_URL + LOG_DELIVERED_ENDPOINT,
        params = params,
        context = null
      )

      result
        .onSuccess {
          Log.d("Notification", "Delivery logged")
        }
        .onFailure {
          Log.e("Notification", "Delivery log failed: $result")
        }
    }
  }

  /**
   * The id comes from the message_id that showLocalNotification put into the tap intent's data.
   */
  private fun logMessageClicked(messageId: String, context: Context) {
    val params = mapOf(
      "api_token" to ContextCompat.getString(context, R.string.notification_service_api_token),
      "id" to messageId
    )

    GlobalScope.launch(Dispatchers.IO) {
      val result = HttpManager.getInstance().get(
        url = NOTIFICATION_SERVICE_URL + LOG_CLICK_ENDPOINT,
        params = params,
        context = null
      )

      result.onSuccess {
        Log.d("Notification", "Click logged")
      }.onFailure {
        Log.e("Notification", "Click log failed: $result")
      }
    }
  }
}
