/*
 * Holds a push message's title, body, localization keys and arguments, id and data payload in a
 * plain form that can go to JSON and back. The secondary constructor copies these from a Firebase
 * RemoteMessage. It uses "Notification" for a missing title or body and an empty string for a
 * missing id. toJson and fromJson form a round trip. fromJson reads every field that toJson always
 * writes and throws JSONException when one of them is missing.
 */
package com.belnovo.truckmanager.notifications

import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LocalNotification(
    val title: String,
    val titleLocalizationArgs: Array<String>,
    val titleLocalizationKey: String?,
    val body: String,
    val bodyLocalizationArgs: Array<String>,
    val bodyLocalizationKey: String?,
    val messageId: String,
    val data: MutableMap<String, String>
) {
    // Secondary constructor taking a RemoteMessage
    constructor(remoteMessage: RemoteMessage) : this(
        title = remoteMessage.notification?.title ?: "Notification",
        titleLocalizationArgs = remoteMessage.notification?.titleLocalizationArgs ?: emptyArray(),
        titleLocalizationKey = remoteMessage.notification?.titleLocalizationKey,
        body = remoteMessage.notification?.body ?: "Notification",
        bodyLocalizationArgs = remoteMessage.notification?.bodyLocalizationArgs ?: emptyArray(),
        bodyLocalizationKey = remoteMessage.notification?.bodyLocalizationKey,
        messageId = remoteMessage.messageId ?: "",
        data = remoteMessage.data
    )

    // Method to convert LocalNotification to JSONObject
    fun toJson(): JSONObject {
        val jsonObject = JSONObject().apply {
            put("title", title)
            // JSONObject.put with a null value removes the key, so a null localization key does
            // not appear in the output at all.
            put("titleLocalizationKey", titleLocalizationKey)
            put("body", body)
            put("bodyLocalizationKey", bodyLocalizationKey)
            put("messageId", messageId)
            // Copies the string map into a nested object, which fromJson reads back with
            // getJSONObject("data").
            put("data", JSONObject(data))
        }

        // Convert arrays to JSON arrays
        val titleArgsArray = JSONArray()
        // Appends each argument in order, so fromJson can rebuild the array by index.
        titleLocalizationArgs.forEach { titleArgsArray.put(it) }
        jsonObject.put("titleLocalizationArgs", titleArgsArray)

        val bodyArgsArray = JSONArray()
        bodyLocalizationArgs.forEach { bodyArgsArray.put(it) }
        jsonObject.put("bodyLocalizationArgs", bodyArgsArray)

        return jsonObject
    }

    companion object {
        // Builds a LocalNotification from its JSON form
        @Throws(JSONException::class)
        fun fromJson(jsonString: String): LocalNotification {
            val jsonObject = JSONObject(jsonString)

            // Sizes the array to the JSON array's length and pre-fills it with empty strings
            // before each slot is overwritten. An empty JSON array gives an empty Array.
            val titleLocalizationArgs = Array(jsonObject.getJSONArray("titleLocalizationArgs").length()) { "" }
            val titleArgsArray = jsonObject.getJSONArray("titleLocalizationArgs")
            for (i in 0 until titleArgsArray.length()) {
                titleLocalizationArgs[i] = titleArgsArray.getString(i)
            }

            val bodyLocalizationArgs = Array(jsonObject.getJSONArray("bodyLocalizationArgs").length()) { "" }
            val bodyArgsArray = jsonObject.getJSONArray("bodyLocalizationArgs")
            for (i in 0 until bodyArgsArray.length()) {
                bodyLocalizationArgs[i] = bodyArgsArray.getString(i)
            }

            val dataMap = mutableMapOf<String, String>()
            val dataObject = jsonObject.getJSONObject("data")
            for (key in dataObject.keys()) {
                // getString coerces a non-string JSON value into its string form, so the map
                // always holds strings.
                dataMap[key] = dataObject.getString(key)
            }

            // An absent or null localization key stays null, as toJson leaves it out, so the plain
            // title and body are used.
            return LocalNotification(
                title = jsonObject.getString("title"),
                titleLocalizationArgs = titleLocalizationArgs,
                titleLocalizationKey = jsonObject.opt("titleLocalizationKey") as? String,
                body = jsonObject.getString("body"),
                bodyLocalizationArgs = bodyLocalizationArgs,
                bodyLocalizationKey = jsonObject.opt("bodyLocalizationKey") as? String,
                messageId = jsonObject.getString("messageId"),
                data = dataMap
            )
        }
    }
}
