// Stand-in for Google Play Games Services v2 (not served by the registry): the members that the
// app calls. There is no Google account on this machine, so nobody is signed in: the sign-in
// checks report not authenticated, and sign-in, the server-side access request and the current
// player fail.
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object PlayGamesSdk {
    fun initialize(context: Context) {}
}

object PlayGames {
    fun getGamesSignInClient(activity: Activity) = GamesSignInClient()

    fun getPlayersClient(activity: Activity) = PlayersClient()
}

class AuthenticationResult(val isAuthenticated: Boolean)

class Player(val playerId: String)

class GamesSignInClient {
    /**
     * Always false here; the real client reports whether the device's player is signed in.
     */
    fun isAuthenticated(): Task<AuthenticationResult> = Tasks.forResult(AuthenticationResult(false))

    fun signIn(): Task<AuthenticationResult> = Tasks.forResult(AuthenticationResult(false))

    fun requestServerSideAccess(serverClientId: String, forceRefreshToken: Boolean): Task<String> =
        Tasks.forException(IllegalStateException("No player is signed in to Play Games"))
}

class PlayersClient {
    val currentPlayer: Task<Player>
        get() = Tasks.forException(IllegalStateException("No player is signed in to Play Games"))
}
