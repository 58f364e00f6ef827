/*
 * Robolectric tests of the game page's bridge. Each test signs in through AppHost, then acts as
 * the page by sending handler messages or onWebReady. It reads back the window.nativefn calls the
 * app made. The tests cover the start-up data sent to a ready page, login routing, errors reported
 * for bad messages, outside links, pause and resume, the native text field and the review
 * fallback.
 */
package com.belnovo.truckmanager

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.widget.EditText
import androidx.core.view.ViewCompat
import com.belnovo.truckmanager.enums.PrefKey
import com.belnovo.truckmanager.managers.SharedPrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GamePageTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = AppHost.signIn()
    }

    @Test
    fun readyPageGetsPlatformDataAndFeatures() {
        // Sign-in loads the game page under base_url before the page has reported ready.
        assertEquals(activity.getString(R.string.base_url) + "/game/index.html", shadowOf(AppHost.webView(activity)).lastLoadedUrl)
        AppHost.ready(activity)
        assertEquals(1, AppHost.calls("checkFeatures").size)
        // single() also requires that initPlatformData was sent exactly once.
        val data = org.json.JSONObject(AppHost.calls("initPlatformData").single())
        assertEquals(SharedPrefsManager.getInstance().getLong(PrefKey.USER_ID), data.getLong("userId"))
        assertEquals("android", data.getString("platform"))
        assertEquals(0, data.getJSONObject("safeAreaInsets").getInt("top"))
    }

    @Test
    fun pageLoginRoutingAndConsent() {
        AppHost.ready(activity)
        AppHost.send(activity, """{"method":"startLogin"}""")
        // The page's login gets the stored access token, quoted as a JSON string.
        assertEquals(listOf(org.json.JSONObject.quote(SharedPrefsManager.getInstance().getString(PrefKey.ACCESS_TOKEN))), AppHost.calls("loginFromNative"))
        AppHost.send(activity, """{"method":"continueToGame"}""")
        // continueToGame routes the page to the screen named Loading.
        assertEquals(listOf("\"Loading\""), AppHost.calls("routeToName"))
        // Without showConsent the same insets are not sent again; after it they are.
        ViewCompat.requestApplyInsets(AppHost.gamePage(activity)!!.requireView())
        AppHost.idle()
        assertEquals(1, AppHost.calls("initPlatformData").size)
        AppHost.send(activity, """{"method":"showConsent"}""")
        ViewCompat.requestApplyInsets(AppHost.gamePage(activity)!!.requireView())
        AppHost.idle()
        assertEquals(2, AppHost.calls("initPlatformData").size)
    }

    @Test
    fun faultyMessagesGoToTheErrorHook() {
        AppHost.ready(activity)
        AppHost.send(activity, """{"method":"nope"}""")
        AppHost.send(activity, """{"params":{}}""")
        AppHost.send(activity, "not json")
        // Calling the handler with only a method name, without a JSON message, is also reported as
        // a decoding error.
        AppHost.callHandler(AppHost.webView(activity), "startLogin")
        AppHost.idle()
        // Checking a known method reports no error. Checking an unknown one reports it as
        // unimplemented under that name.
        AppHost.send(activity, """{"method":"checkMethod","params":{"methodToCheck":"watchAd"}}""")
        AppHost.send(activity, """{"method":"checkMethod","params":{"methodToCheck":"flyAway"}}""")
        // Each hook argument is a JSON string that holds a JSON object. Wrapping it in an object
        // unquotes it so it can then be parsed.
        val errors = AppHost.calls("nativeErrorHook").map { org.json.JSONObject(org.json.JSONObject("{\"e\":$it}").getString("e")) }
        assertEquals(listOf("unimplemented_method", "missing_method_field", "decoding_error", "decoding_error", "unimplemented_method"),
            errors.map { it.getString("error") })
        assertEquals("nope", errors[0].getString("method"))
        // The faulty message comes back with its double quotes turned into single ones.
        assertEquals("{'method':'nope'}", errors[0].getString("message"))
        assertEquals("flyAway", errors[4].getString("method"))
    }

    @Test
    fun linksOutsideBaseUrlGoToAnotherApp() {
        val client = shadowOf(AppHost.webView(activity)).webViewClient
        fun open(url: String) = client.shouldOverrideUrlLoading(AppHost.webView(activity), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // A URL under base_url stays in the WebView (false) and starts nothing. Any other URL is
        // handled (true) by a VIEW intent for another app.
        assertFalse(open(activity.getString(R.string.base_url) + "/game/garage"))
        assertEquals(null, shadowOf(activity.application).nextStartedActivity)
        assertTrue(open("https://forum.example/thread"))
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://forum.example/thread", started.dataString)
    }

    @Test
    fun pauseAndUnpauseFollowTheActivityOnceReady() {
        // Before the page is ready, pausing and resuming sends nothing to it.
        AppHost.controller.pause().resume()
        AppHost.idle()
        assertTrue(AppHost.calls("pauseGame").isEmpty())
        AppHost.ready(activity)
        AppHost.controller.pause()
        AppHost.idle()
        // Once the page is ready, each pause sends one pauseGame and each resume sends one
        // unpauseGame.
        assertEquals(1, AppHost.calls("pauseGame").size)
        AppHost.controller.resume()
        AppHost.idle()
        assertEquals(1, AppHost.calls("unpauseGame").size)
    }

    @Test
    fun nativeKeyboardEditsThePageField() {
        AppHost.ready(activity)
        // The capitalization "numbers" selects a number keyboard, while "words" later gives text
        // with capitalized words.
        AppHost.send(activity, """{"method":"inputFocus","params":{"inputId":"company","value":"42","placeholder":"Fleet size","capitalization":"numbers"}}""")
        val input = AppHost.gamePage(activity)!!.requireView().findViewById<EditText>(R.id.native_input)
        assertEquals("42", input.text.toString())
        assertEquals("Fleet size", input.hint)
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.inputType)
        // The field is made visible by hand, as the keyboard would show it. Pressing Done sends
        // the value with the field id and hides the field again.
        input.visibility = View.VISIBLE
        input.setText("43")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        AppHost.idle()
        assertEquals(listOf("\"43\", \"company\""), AppHost.calls("inputValueUpdate"))
        assertEquals(View.GONE, input.visibility)
        AppHost.send(activity, """{"method":"inputFocus","params":{"inputId":"company","value":"","placeholder":"Name","capitalization":"words"}}""")
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, input.inputType)
    }

    @Test
    fun appReviewFallsBackToTheStorePage() {
        AppHost.send(activity, """{"method":"requestAppReview"}""")
        AppHost.idleUntil { shadowOf(activity.application).peekNextStartedActivity() != null }
        // The review request ends in a VIEW of the store page URL from resources.
        assertEquals(activity.getString(R.string.play_store_url), shadowOf(activity.application).nextStartedActivity.dataString)
    }
}
