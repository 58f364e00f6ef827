package com.belnovo.truckmanager.enums

/**
 * Keys of the preferences file that is shared with the Flutter side of the app, which writes its
 * keys with the "flutter." prefix.
 */
enum class PrefKey(val key: String) {
    /**
     * Changing a key string loses the value stored under the old key.
     */
    ACCESS_TOKEN("flutter.access_token"),
    USER_ID("flutter.user_id"),
    PLAY_GAMES_PLAYER_ID("flutter.play_games_player_id"),
    SELECTED_LANGUAGE("flutter.selected_language"),
    JSON_LANGUAGE_DATA("flutter.json_language_data"),
    FCM_TOKEN("flutter.fcm_token"),
}
