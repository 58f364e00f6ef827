/*
 * Robolectric tests of how the app answers network changes and server failures through the error
 * popup. Each test starts a fresh app through AppHost and drives it with network callbacks, stored
 * tokens or popup buttons. It then checks ErrorHelper's current error type, the popup's lines and
 * what the app does next.
 */
package com.belnovo.truckmanager

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import com.belnovo.truckmanager.enums.PrefKey
import com.belnovo.truckmanager.helpers.ErrorHelper
import com.belnovo.truckmanager.helpers.ErrorType
import com.belnovo.truckmanager.managers.SharedPrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class ConnectivityAndPopupTest {
    /**
     * Robolectric's shadow of the connectivity service, which holds the callbacks the app has
     * registered.
     */
    private fun network(activity: MainActivity) = shadowOf(activity.getSystemService(ConnectivityManager::class.java))

    /**
     * Signs in once to get a stored token, then replaces it with "a,b" so that the next launch's
     * sign-in ends in the server-error popup. It waits until that popup's view exists.
     */
    private fun serverError(): MainActivity {
        AppHost.signIn()
        SharedPrefsManager.getInstance().putString(PrefKey.ACCESS_TOKEN, "a,b")
        val activity = AppHost.signIn()
        AppHost.idleUntil { AppHost.popup(activity)?.view != null }
        return activity
    }

    @Test
    fun offlineStartShowsNoInternetUntilTheNetworkComesBack() {
        val activity = AppHost.signIn(online = false)
        assertEquals(ErrorType.NO_INTERNET, ErrorHelper.currentErrorType)
        assertEquals(activity.getString(R.string.no_internet), AppHost.popupLines(activity).first())
        val token = SharedPrefsManager.getInstance().getString(PrefKey.ACCESS_TOKEN)
        StandIns.users.remove(token)
        // Calling onAvailable on every registered callback acts as the network coming back.
        network(activity).networkCallbacks.forEach { it.onAvailable(activity.getSystemService(ConnectivityManager::class.java).activeNetwork!!) }
        // The popup closes and sign-in runs again: the token that the server forgot gives a new guest.
        assertTrue(AppHost.idleUntil { SharedPrefsManager.getInstance().getString(PrefKey.ACCESS_TOKEN) != token })
        AppHost.idle()
        assertNull(ErrorHelper.currentErrorType)
        assertNull(AppHost.popup(activity))
    }

    @Test
    fun lostNetworkShowsNoInternetUntilThePageIsReady() {
        val activity = AppHost.signIn()
        val network = activity.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        // Reports the active network as lost to each registered callback.
        network(activity).networkCallbacks.forEach { it.onLost(network) }
        AppHost.idle()
        assertEquals(ErrorType.NO_INTERNET, ErrorHelper.currentErrorType)
        ErrorHelper.dismissErrorPopup()
        AppHost.ready(activity)
        // Once the page has reported ready, the app keeps no network callbacks registered.
        assertTrue(network(activity).networkCallbacks.isEmpty())
    }

    @Test
    fun retryButtonSignsInAgainBehindTheLoader() {
        val activity = serverError()
        val overlay = activity.findViewById<View>(R.id.loading_overlay)
        // With no stored token, the retry's sign-in must get a fresh one, which the last assertion
        // checks.
        SharedPrefsManager.getInstance().remove(PrefKey.ACCESS_TOKEN)
        AppHost.popup(activity)!!.requireView().findViewById<Button>(R.id.errorPositiveButton).performClick()
        // The loading overlay shows as soon as the button is pressed and hides once the game page
        // is back.
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(AppHost.idleUntil { AppHost.gamePage(activity) != null && overlay.visibility == View.GONE })
        assertNull(ErrorHelper.currentErrorType)
        assertNotNull(SharedPrefsManager.getInstance().getString(PrefKey.ACCESS_TOKEN))
    }

    @Test
    fun onlyOnePopupShowsAtATime() {
        val activity = serverError()
        // A second request while the server-error popup is open changes neither the error type nor
        // the shown popup.
        ErrorHelper.showErrorPopup(activity, ErrorType.SERVER_DOWN)
        AppHost.idle()
        assertEquals(ErrorType.SERVER_ERROR, ErrorHelper.currentErrorType)
        assertEquals(1, activity.supportFragmentManager.fragments.count { it === AppHost.popup(activity) })
        assertEquals(activity.getString(R.string.something_went_wrong), AppHost.popupLines(activity).first())
    }

    @Test
    fun popupThatCannotShowLeavesRoomForTheNext() {
        val activity = AppHost.signIn()
        // A stopped activity cannot show the popup. The failed attempt must not block the later
        // one made after resume.
        AppHost.controller.pause().stop()
        ErrorHelper.showErrorPopup(activity, ErrorType.SERVER_DOWN)
        AppHost.controller.start().resume()
        ErrorHelper.showErrorPopup(activity, ErrorType.SERVER_DOWN)
        AppHost.idle()
        assertEquals(activity.getString(R.string.server_down), AppHost.popupLines(activity).first())
    }

    @Test
    fun popupLinksOpenTheStartupDataLinks() {
        val activity = serverError()
        val view = AppHost.popup(activity)!!.requireView()
        // Each link button must start a VIEW intent for the matching URL from the start-up data.
        mapOf(R.id.discordButton to "https://discord.truckmanager.example/invite",
            R.id.zendeskButton to "https://support.truckmanager.example/hc",
            R.id.managerGamingButton to "https://managergaming.example/home").forEach { (button, url) ->
            view.findViewById<Button>(button).performClick()
            val started = shadowOf(activity.application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
    }
}
