/*
 * Checks the start-up sign-in paths: a fresh install registers a guest, and a stored token is
 * validated instead of registering again. An unknown token or a changed Play Games player leads to
 * a new guest, a failed token check shows the server error popup, and logout unregisters the push
 * token and starts again. Most tests call AppHost.signIn twice, so the second start sees the
 * preferences left by the first. The asserts read SharedPrefsManager and the StandIns maps.
 */
package com.belnovo.truckmanager

import android.Manifest
import com.belnovo.truckmanager.enums.PrefKey
import com.belnovo.truckmanager.helpers.ErrorHelper
import com.belnovo.truckmanager.helpers.ErrorType
import com.belnovo.truckmanager.managers.SharedPrefsManager
import com.belnovo.truckmanager.notifications.TruckFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * This is a getter, so each use calls SharedPrefsManager.getInstance again instead of keeping
     * one instance across restarts.
     */
    private val prefs get() = SharedPrefsManager.getInstance()

    @Test
    fun freshStartSignsInAsGuestAndOpensTheGamePage() {
        val activity = AppHost.signIn()
        assertNotNull(AppHost.gamePage(activity))
        val token = prefs.getString(PrefKey.ACCESS_TOKEN)!!
        // The stored user id must match the user recorded for the stored token.
        assertEquals(StandIns.users.getValue(token).id, prefs.getLong(PrefKey.USER_ID))
        assertTrue(StandIns.users.getValue(token).isGuest)
    }

    @Test
    fun storedTokenIsValidatedInsteadOfRegistering() {
        AppHost.signIn()
        val token = prefs.getString(PrefKey.ACCESS_TOKEN)
        val users = StandIns.users.size
        val activity = AppHost.signIn()
        assertNotNull(AppHost.gamePage(activity))
        assertEquals(token, prefs.getString(PrefKey.ACCESS_TOKEN))
        // An unchanged user count shows that no new user was created on the second start.
        assertEquals(users, StandIns.users.size)
    }

    @Test
    fun unknownTokenLeadsToNewGuest() {
        AppHost.signIn()
        // A token that was never issued fails the check and leads to registering a new guest.
        prefs.putString(PrefKey.ACCESS_TOKEN, "never-issued")
        val activity = AppHost.signIn()
        assertNotNull(AppHost.gamePage(activity))
        assertNotEquals("never-issued", prefs.getString(PrefKey.ACCESS_TOKEN))
        assertEquals(StandIns.users.getValue(prefs.getString(PrefKey.ACCESS_TOKEN)!!).id, prefs.getLong(PrefKey.USER_ID))
    }

    @Test
    fun changedPlayGamesPlayerDropsTheSession() {
        AppHost.signIn()
        val userId = prefs.getLong(PrefKey.USER_ID)
        // Nobody is signed in to Play Games now, so the player who signed in before is gone.
        prefs.putString(PrefKey.PLAY_GAMES_PLAYER_ID, "player-before")
        val activity = AppHost.signIn()
        assertNotNull(AppHost.gamePage(activity))
        assertNotEquals(userId, prefs.getLong(PrefKey.USER_ID))
        // The stored player id is cleared together with the session.
        assertEquals(null, prefs.getString(PrefKey.PLAY_GAMES_PLAYER_ID))
    }

    @Test
    fun failedTokenCheckShowsServerErrorWithTheLoggedId() {
        AppHost.signIn()
        // The token goes out in a map's text form, which a comma makes unreadable to the server.
        prefs.putString(PrefKey.ACCESS_TOKEN, "a,b")
        val activity = AppHost.signIn()
        // The error type is set at once, while the log entry and the popup arrive later, hence the
        // wait.
        assertEquals(ErrorType.SERVER_ERROR, ErrorHelper.currentErrorType)
        AppHost.idleUntil { StandIns.errorLog.isNotEmpty() && AppHost.popup(activity)?.view != null }
        val lines = AppHost.popupLines(activity)
        assertEquals(activity.getString(R.string.something_went_wrong), lines.first())
        // The popup's last line shows the info value sent to the error log, and that log entry
        // carries the stored user id.
        assertEquals(StandIns.errorLog.last().getValue("info"), lines.last())
        assertEquals(prefs.getLong(PrefKey.USER_ID).toString(), StandIns.errorLog.last()["user_id"])
    }

    @Test
    fun logoutUnregistersTheTokenAndStartsAgainAsANewGuest() {
        val activity = AppHost.signIn()
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppHost.send(activity, """{"method":"initNotifications"}""")
        // A token is registered first, so logout has something to unregister.
        Robolectric.buildService(TruckFirebaseMessagingService::class.java).create().get().onNewToken("token-out")
        val userId = prefs.getLong(PrefKey.USER_ID).toString()
        assertTrue(AppHost.idleUntil { StandIns.devices[userId]?.containsKey("token-out") == true })
        AppHost.send(activity, """{"method":"logout"}""")
        // Unregistering leaves an empty map for the user rather than removing the entry, so
        // isEmpty is checked.
        assertTrue(AppHost.idleUntil { StandIns.devices[userId]?.isEmpty() == true })
        val again = AppHost.controller.get()
        // Logout recreates the activity, so the new instance is taken from the controller and the
        // new guest's sign-in is awaited on it.
        assertNotSame(activity, again)
        assertTrue(AppHost.idleUntil { prefs.getLong(PrefKey.USER_ID).toString() != userId && AppHost.gamePage(again) != null })
    }
}
