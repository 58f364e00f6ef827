// Stand-in for Firebase Authentication (not served by the registry): the members that the app
// calls. Play Games gives no credential here, so a sign-in with a credential fails and there is no
// current user.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

open class AuthCredential(val provider: String)

object PlayGamesAuthProvider {
    /**
     * Ignores the server auth code, which the real provider wraps into the credential.
     */
    fun getCredential(serverAuthCode: String): AuthCredential = AuthCredential("playgames.google.com")
}

class AuthResult(val user: FirebaseUser)

class GetTokenResult(val token: String?)

class FirebaseUser {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forException(IllegalStateException("Not signed in"))
}

class FirebaseAuth {
    val currentUser: FirebaseUser? = null

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        Tasks.forException(IllegalStateException("Sign-in with ${credential.provider} is not available"))

    internal companion object {
        val instance = FirebaseAuth()
    }
}

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.instance
