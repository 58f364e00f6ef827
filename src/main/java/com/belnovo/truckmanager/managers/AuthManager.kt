/*
 * Signs the app user in to a backend by one of three routes: a stored access token, a Google Play
 * Games sign-in exchanged for a Firebase ID token, or a new guest account. authenticateUser drives
 * the flow. It validates the saved token, logs out if the Play Games player has changed, then
 * tries a provider login and falls back to registerGuest. State is shared through the
 * SharedPrefsManager keys ACCESS_TOKEN, USER_ID and PLAY_GAMES_PLAYER_ID, which processResponse
 * writes and logout removes. Task-based Play Games and Firebase calls are turned into suspending
 * calls with suspendCancellableCoroutine, handing each continuation to a listener object.
 */
package com.belnovo.truckmanager.managers

import android.app.Activity
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.games.PlayGames
import com.google.firebase.Firebase
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.auth
import com.belnovo.truckmanager.R
import com.belnovo.truckmanager.enums.PrefKey
import com.belnovo.truckmanager.helpers.ErrorHelper
import com.belnovo.truckmanager.helpers.ErrorType
import com.belnovo.truckmanager.helpers.Utils
import com.belnovo.truckmanager.notifications.NotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class AuthManager {

    /**
     * Returns false when no token is stored or the server lists access_token_not_valid, and true
     * after saving the user id. It throws when the request fails or when the body has neither a
     * usable data object nor that error, so callers must handle three outcomes.
     */
    suspend fun validateAccessToken(context: AppCompatActivity): Boolean {
        val accessToken = SharedPrefsManager.getInstance().getString(PrefKey.ACCESS_TOKEN)
            ?: return false

        val response = HttpManager.getInstance().post(
            Utils.getApiUrl("/auth/get-user-from-access-token", context),
            mapOf("access_token" to accessToken).toString(),
            context = context
        )

        val result = response.getOrElse {
            Log.e("AuthManager", "Access Token Validation Failed: ${it.message}")
            throw Exception("Access Token Validation Failed: ${it.message}")
        }

        try {
            val json = JSONObject(result).getJSONObject("data")

            val userObj = json.getJSONObject("user")
            val userId = userObj.getLong("id")
            MarketingManager.getInstance().setUserId(userId.toString())
            SharedPrefsManager.getInstance().putLong(PrefKey.USER_ID, userId)

            // For guests, linking Play Games runs as a separate coroutine on the activity's
            // lifecycleScope with Dispatchers.IO and is not awaited. true is returned at once, and
            // a missing is_guest field is silently ignored.
            try {
                if (json.getBoolean("is_guest")) {
                    val scope = context.lifecycleScope
                    scope.launch(Dispatchers.IO, block = LinkPlayGamesToGuest(this@AuthManager, context))
                }
            }catch (e: Exception) {
            }


            return true

        }catch (e: Exception) {
            try{
                val errors = JSONObject(result).getJSONArray("errors")
                for (i in 0 until errors.length()) {
                    if (errors.get(i) == "access_token_not_valid") {
                        return false
                    }
                }
                throw Exception("Access Token Validation Failed")
            }catch (e: Exception) {
                throw Exception("Access Token Validation Failed")
            }
        }
    }

    /**
     * On a successful GET the body goes through processResponse, which stores the new guest's
     * token and user id. A transport failure only logs and returns false.
     */
    suspend fun registerGuest(context: AppCompatActivity): Boolean {
        val response = HttpManager.getInstance().get(
            Utils.getApiUrl("/auth/register-guest", context),
            context = context
        )
        
        return response.fold(
            onSuccess = { result -> processResponse(result) },
            onFailure = { error ->
                Log.e("AuthManager", "Guest registration failed: ${error.message}")
                false }
        )
    }

    /**
     * Makes sure a Play Games session exists before asking for a server auth code. The result of
     * signIn is awaited but not checked, so a declined sign-in still continues to
     * requestServerSideAccess. That call uses the web client id and does not force a token
     * refresh.
     */
    suspend fun getPlayGamesServerAuthToken(context: Activity): AuthCredential? {
        val gamesSignInClient = PlayGames.getGamesSignInClient(context)

        val isAuthenticated = suspendCancellableCoroutine<Boolean> { continuation ->
            gamesSignInClient.isAuthenticated()
                .addOnCompleteListener(PlayGamesAuthenticatedListener(continuation))
        }

        if (!isAuthenticated) {
            suspendCancellableCoroutine<Boolean> { continuation ->
                gamesSignInClient.signIn()
                    .addOnCompleteListener(PlayGamesAuthenticatedListener(continuation))
            }
        }

        val authCredential = suspendCancellableCoroutine<AuthCredential?> { continuation ->
                    val serverAuthToken =
                        gamesSignInClient.requestServerSideAccess(ContextCompat.getString(context, R.string.oauth_2_web_client_id), /* forceRefreshToken= */ false
                        )
                        serverAuthToken.addOnCompleteListener(PlayGamesCredentialListener(continuation))
                }

        return authCredential
    }

    /**
     * A null credential short-circuits to null without touching Firebase. Otherwise the Firebase
     * sign-in result is passed to a listener that resumes the coroutine with an ID token or null.
     */
    suspend fun getFirebaseIdToken(authCredential: AuthCredential?): String? {
        if (authCredential == null) {
            return null
        }
        val auth = Firebase.auth
        return suspendCancellableCoroutine<String?> { continuation ->
            auth.signInWithCredential(authCredential)
                .addOnCompleteListener(FirebaseIdTokenListener(auth, continuation))
        }
    }

    /**
     * Needs both a Firebase ID token and a stored access token. If either is missing, no request
     * is sent. The post is made with a null context, unlike the other calls here.
     */
    suspend fun addProviderToGuest (authCredential: AuthCredential?, context: AppCompatActivity): Boolean{

        val idToken = getFirebaseIdToken(authCredential)
        val accessToken = SharedPrefsManager.getInstance().getString(PrefKey.ACCESS_TOKEN)

        if (idToken == null || accessToken == null) {
            return false
        }

        val response = HttpManager.getInstance().post(
            Utils.getApiUrl("/auth/add-provider-to-guest", context),
            mapOf(
                "access_token" to accessToken,
                "token" to idToken,
                "provider" to "firebase"
            ).toString(),
            context = null
        )

        return response.fold(
            onSuccess = {
                result -> try {
                    // getJSONObject throws when data or user is absent, so in practice a missing
                    // user leads to the catch block and false.
                    val user = JSONObject(result).getJSONObject("data").getJSONObject("user")

                    if (user != null) {
                        Log.d("AuthManager", "User found in response - added provider to guest")
                        return true
                    }
                    else {
                        Log.e("AuthManager", "User not found in response - didn't add provider to guest")
                        return false
                    }

                } catch (e: Exception) {
                    Log.e("AuthManager", "Error parsing auth response - didn't add provider to guest: $result ${e.message}")
                    false
                }
            },
            onFailure = {
                Log.e("AuthManager", "Fail - didn't add provider to guest")
                false
            }
        )

    }

    /**
     * Exchanges the Firebase ID token for a backend session. A missing token or a failed request
     * both yield false, with no logging on failure.
     */
    suspend fun firebaseAuth(authCredential: AuthCredential?, context: AppCompatActivity): Boolean {
        val idToken = getFirebaseIdToken(authCredential) ?: return false

        val response = HttpManager.getInstance().post(
            Utils.getApiUrl("/auth/get-user-from-provider", context),
            mapOf(
                "token" to idToken,
                "provider" to "firebase"
            ).toString(),
            context = context
        )

        return response.fold(
            onSuccess = { result -> processResponse(result) },
            onFailure = { error -> false }
        )
    }

    /**
     * Expects data.user.id, data.access_token and data.is_signup. For example,
     * {"data":{"user":{"id":42},"access_token":"t","is_signup":true}} fires the signup event,
     * stores "t" and 42, and returns true. If is_signup is missing, setUserId has already run but
     * nothing is saved to prefs.
     */
    fun processResponse(body: String): Boolean {
        return try {
            val json = JSONObject(body).getJSONObject("data")
            val user = json.getJSONObject("user")
            val accessToken = json.getString("access_token")

            val userId = user.getLong("id")
            MarketingManager.getInstance().setUserId(userId.toString())

            val isSignup = json.getBoolean("is_signup")
            if (isSignup) {
                MarketingManager.getInstance().signupEvent()
            }

            SharedPrefsManager.getInstance().putString(PrefKey.ACCESS_TOKEN, accessToken)
            SharedPrefsManager.getInstance().putLong(PrefKey.USER_ID, userId)

            true
        } catch (e: Exception) {
            Log.e("AuthManager", "Error parsing auth response: ${e.message}")
            false
        }
    }

    /**
     * Only checks the current session and never prompts a sign-in. If the player is not
     * authenticated it returns null.
     */
    suspend fun getPlayGamesPlayerId(context: Activity): String? {
        val gamesSignInClient = PlayGames.getGamesSignInClient(context)

        val isAuthenticated = suspendCancellableCoroutine<Boolean> { continuation ->
            gamesSignInClient.isAuthenticated()
                .addOnCompleteListener(PlayGamesAuthenticatedListener(continuation))
        }

        if (!isAuthenticated) {
            return null
        }

        val playerId = suspendCancellableCoroutine<String?> { continuation ->
            PlayGames.getPlayersClient(context).currentPlayer
                .addOnCompleteListener(PlayGamesPlayerIdListener(continuation))
        }

        return playerId
    }

    /**
     * Unregisters the FCM token first and then clears all three stored keys, so the next
     * authenticateUser starts from the provider-login step.
     */
    fun logout(context: AppCompatActivity) {
        NotificationManager.unregisterFcmToken(context)
        SharedPrefsManager.getInstance().remove(PrefKey.ACCESS_TOKEN)
        SharedPrefsManager.getInstance().remove(PrefKey.PLAY_GAMES_PLAYER_ID)
        SharedPrefsManager.getInstance().remove(PrefKey.USER_ID)
    }

    /**
     * If a token is valid and no player id is stored, it returns true straight away. With stored
     * "A" and current "B", or current null, it logs out and re-authenticates. Exceptions, for
     * example from validateAccessToken, show a popup and return false without trying the guest
     * fallback.
     */
    suspend fun authenticateUser(context: AppCompatActivity): Boolean {
        try {
            val isAccessTokenValid = validateAccessToken(context)
            if (isAccessTokenValid) {
                val currentPlayGamesPlayerId = SharedPrefsManager.getInstance().getString(PrefKey.PLAY_GAMES_PLAYER_ID)

                if (currentPlayGamesPlayerId == null) {
                    return true
                }
                val newPlayGamesPlayerId = getPlayGamesPlayerId(context)
                if (currentPlayGamesPlayerId == newPlayGamesPlayerId) {
                    return true
                }
                logout(context)
            }
            // Both an invalid token and a changed player end up here, attempting a Play
            // Games-backed Firebase login.
            val authCredential = getPlayGamesServerAuthToken(context)
            val firebaseAuthResult = firebaseAuth(authCredential, context)

            if (firebaseAuthResult) {
                // The player id is saved only after a provider login succeeds, so later runs can
                // detect an account switch. Guest sessions never store one.
                val playGamesPlayerId = getPlayGamesPlayerId(context)
                if (playGamesPlayerId != null) {
                    SharedPrefsManager.getInstance().putString(
                        PrefKey.PLAY_GAMES_PLAYER_ID,
                        playGamesPlayerId
                    )
                }
                return true
            }

            // Registering a guest is the last resort, used when the provider login gives no
            // backend session.
            return registerGuest(context)
        } catch (e: Exception) {
            ErrorHelper.showErrorPopup(context, ErrorType.SERVER_ERROR, "Auth error: ${e.message}")
            Log.e("AuthManager", "Auth error: ${e.message}")
            return false
        }
    }

}
