/*
 * Exercises notifications under Robolectric: the page's initNotifications request, the
 * POST_NOTIFICATIONS permission flow, token registration, local notifications built from page
 * JSON, incoming pushes, and taps on posted notifications. Device registration and the delivery
 * and click records show up asynchronously, so those tests poll StandIns collections through
 * AppHost.idleUntil instead of asserting at once. grantedStart grants the permission up front.
 * initNotificationsAsksForThePermissionFirst leaves it ungranted to drive the request path.
 */
package com.belnovo.truckmanager

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import com.belnovo.truckmanager.enums.PrefKey
import com.belnovo.truckmanager.managers.SharedPrefsManager
import com.belnovo.truckmanager.notifications.LocalNotification
import com.belnovo.truckmanager.notifications.TruckFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import com.belnovo.truckmanager.notifications.NotificationManager as AppNotifications

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private fun grantedStart(): MainActivity {
        val activity = AppHost.signIn()
        // Granting through the shadow application before initNotifications runs means the
        // permission is already held when the app checks for it.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return activity
    }

    private fun posted(activity: MainActivity) =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * This is a getter, so each use builds and creates a new service instance.
     */
    private val service get() = Robolectric.buildService(TruckFirebaseMessagingService::class.java).create().get()

    @Test
    fun newTokenAfterInitNotificationsIsRegisteredForTheUser() {
        val activity = grantedStart()
        AppHost.send(activity, """{"method":"initNotifications"}""")
        // The "pn_channel" channel must exist as soon as initNotifications returns with the
        // permission held.
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("pn_channel"))
        service.onNewToken("token-1")
        val userId = SharedPrefsManager.getInstance().getLong(PrefKey.USER_ID).toString()
        // Registrations are keyed first by the signed-in user id as text and then by token.
        assertTrue(AppHost.idleUntil { StandIns.devices[userId]?.containsKey("token-1") == true })
    }

    @Test
    fun initNotificationsAsksForThePermissionFirst() {
        val activity = AppHost.signIn()
        AppHost.send(activity, """{"method":"initNotifications"}""")
        // Without the permission, initNotifications leaves the manager uninitialized.
        assertFalse(AppNotifications.isInitialized)
        service.onNewToken("token-ignored")
        // The permission request asks for POST_NOTIFICATIONS first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // A denial with request code 1 keeps the manager uninitialized; only the granted result
        // that follows initializes it.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(AppNotifications.isInitialized)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(AppNotifications.isInitialized)
    }

    @Test
    fun localNotificationShowsPlainOrLocalizedTexts() {
        val activity = grantedStart()
        AppHost.send(activity, """{"method":"initNotifications"}""")
        // The notification JSON goes inside params.message as a string, so it is serialized twice.
        fun show(notification: JSONObject) = AppHost.send(activity, JSONObject().put("method", "showLocalNotification")
            .put("params", JSONObject().put("message", notification.toString())).toString())
        val plain = JSONObject().put("title", "Road trip").put("body", "Your truck is back").put("messageId", "m-1")
            .put("data", JSONObject()).put("titleLocalizationArgs", org.json.JSONArray()).put("bodyLocalizationArgs", org.json.JSONArray())
        show(plain)
        // The copy goes through the string form, so the second notification keeps every field of
        // the first except the new message id and the title localization. The localized title puts
        // its single argument in front of " has arrived!".
        show(JSONObject(plain.toString()).put("messageId", "m-2").put("titleLocalizationKey", "title_vehicle_delivered")
            .put("titleLocalizationArgs", org.json.JSONArray().put("Volvo FH")))
        val notifications = posted(activity)
        assertEquals(2, notifications.size)
        // Titles are compared as pairs with contains, because the order in which notifications are
        // posted is not asserted.
        val titles = notifications.map { shadowOf(it).contentTitle.toString() to shadowOf(it).contentText.toString() }
        assertTrue(titles.contains("Road trip" to "Your truck is back"))
        assertTrue(titles.contains("Volvo FH has arrived!" to "Your truck is back"))
        // A tap on either notification opens the app with that notification's own message id.
        assertEquals(setOf("m-1", "m-2"), notifications.map {
            // message_data is a JSON string extra whose message_id names the notification.
            JSONObject(shadowOf(it.contentIntent).savedIntent.getStringExtra("message_data")!!).getString("message_id") }.toSet())
        // No script carrying nativeErrorHook may have run.
        assertFalse(AppHost.scripts.any { it.contains("nativeErrorHook") })
    }

    @Test
    fun pushIsLoggedAndPassedToThePage() {
        val activity = grantedStart()
        AppHost.callHandler(AppHost.webView(activity), "onWebReady")
        // The push carries only a message id and one data pair, and it goes straight to
        // onMessageReceived.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setMessageId("push-1").addData("kind", "delivery").build())
        AppHost.idleUntil { StandIns.delivered.contains("push-1") && AppHost.scripts.any { it.contains("processNotification") } }
        assertTrue(StandIns.delivered.contains("push-1"))
        // The recorded argument is a quoted JSON string, so it is wrapped as the value of key a to
        // unquote it and is then parsed again as the notification object.
        val sent = JSONObject(JSONObject("{\"a\":" + AppHost.calls("processNotification").single() + "}").getString("a"))
        assertEquals("push-1", sent.getString("messageId"))
        assertEquals("delivery", sent.getJSONObject("data").getString("kind"))
    }

    @Test
    fun tappedNotificationIsLoggedFromTheLaunchOrTheNewIntent() {
        // Each tap intent holds the id as JSON under message_data.
        val tap = { id: String -> Intent().putExtra("message_data", JSONObject().put("message_id", id).toString()) }
        AppHost.signIn(tap("tap-1"))
        AppHost.idleUntil { StandIns.clicked.contains("tap-1") }
        // tap-2 arrives through newIntent on the running activity, not through a new launch.
        AppHost.controller.newIntent(tap("tap-2"))
        AppHost.idleUntil { StandIns.clicked.contains("tap-2") }
        assertTrue(StandIns.clicked.containsAll(listOf("tap-1", "tap-2")))
    }

    @Test
    fun localNotificationSurvivesItsJsonRoundTrip() {
        // The body localization key is null here, so the round trip must keep it null instead of
        // turning it into text.
        val sent = LocalNotification("T", arrayOf("Volvo"), "title_vehicle_delivered", "B", arrayOf("a", "b"), null,
            "id-1", mutableMapOf("route" to "7"))
        val back = LocalNotification.fromJson(sent.toJson().toString())
        assertEquals(listOf("T", "title_vehicle_delivered", "B", null, "id-1"),
            listOf(back.title, back.titleLocalizationKey, back.body, back.bodyLocalizationKey, back.messageId))
        assertEquals(listOf("Volvo"), back.titleLocalizationArgs.toList())
        assertEquals(listOf("a", "b"), back.bodyLocalizationArgs.toList())
        assertEquals(mapOf("route" to "7"), back.data)
    }
}
