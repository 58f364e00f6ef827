package com.belnovo.truckmanager

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import com.belnovo.truckmanager.fragments.ErrorDialogFragment
import com.belnovo.truckmanager.fragments.WebViewFragment
import com.belnovo.truckmanager.helpers.ErrorHelper
import com.belnovo.truckmanager.iap.BillingManager
import com.belnovo.truckmanager.notifications.NotificationManager
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import standins.StandIns

/**
 * The host's part in the tests and the launcher: what Android and the page do around the app.
 */
object AppHost {
    /** Every script that the app has given to a WebView, in order. */
    val scripts = mutableListOf<String>()
    /**
     * Replaced by each launch.
     */
    lateinit var controller: ActivityController<MainActivity>
    /**
     * A private field read by name. If it is renamed in WebViewFragment, loading this object
     * fails.
     */
    private val billing = WebViewFragment::class.java.getDeclaredField("billingManager").apply { isAccessible = true }

    /**
     * A new process for the app: its singletons are dropped, the stand-ins run, and the
     * manifest's Firebase provider is created before the launcher activity starts.
     */
    fun launch(intent: Intent? = null, online: Boolean = true): ActivityController<MainActivity> {
        // Each name is relative to com.belnovo.truckmanager and needs a static instance field, or
        // dropInstance throws.
        listOf("loader.LoaderManager", "managers.HttpManager", "managers.GlobalManager", "managers.MarketingManager",
            "managers.SharedPrefsManager", "managers.LanguageManager", "ads.AdManager").forEach(::dropInstance)
        // The popup state of ErrorHelper would otherwise carry over from the previous test.
        ErrorHelper.dismissErrorPopup()
        NotificationManager.isInitialized = false
        NotificationManager::class.java.getDeclaredField("notificationListeners").apply { isAccessible = true }
            .set(NotificationManager, emptyList<Any>())
        scripts.clear()
        // The test JVM must set javax.net.ssl.trustStore. A null path makes File throw
        // NullPointerException.
        StandIns.start(File(System.getProperty("javax.net.ssl.trustStore")), "stand-in")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Offline keeps an active network but without the internet capability, so isOnline returns
        // false.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { if (online) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // Created before the activity, as the manifest provider would be in a real process.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.belnovo.truckmanager.firebaseinitprovider")
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller
    }

    /** Drops the app's singleton of the given class, which a new process would not have. */
    fun dropInstance(name: String) = Class.forName("com.belnovo.truckmanager.$name").getDeclaredField("instance")
        .apply { isAccessible = true }.set(null, null)

    /** Launches the app and lets it sign in; the game page or a popup ends the wait. */
    fun signIn(intent: Intent? = null, online: Boolean = true): MainActivity {
        val activity = launch(intent, online).get()
        // Fails when neither appears within 15 seconds.
        check(idleUntil { gamePage(activity) != null || ErrorHelper.isErrorDialogShowing })
        // A real page takes longer to load than the app takes to set up billing.
        idleUntil { gamePage(activity)?.let { billing.get(it) } != null || ErrorHelper.isErrorDialogShowing }
        return activity
    }

    /**
     * Throws when there is no game page or no billing manager yet.
     */
    fun billingManager(activity: MainActivity) = billing.get(gamePage(activity)) as BillingManager

    fun webView(activity: MainActivity): WebView = gamePage(activity)!!.requireView().findViewById(R.id.webview)

    /** The page's message, given as callHandler's second argument; the app runs after it. */
    fun send(activity: MainActivity, message: String) {
        callHandler(webView(activity), "handler", message)
        idle()
    }

    /** The page tells the app that it is ready, and the app runs after it. */
    fun ready(activity: MainActivity) {
        callHandler(webView(activity), "onWebReady")
        idle()
    }

    /** The app's calls to window.nativefn.<fn> so far, as their argument text. */
    fun calls(fn: String) = scripts.filter { it.contains("window.nativefn.$fn(") }
        .map { it.substringAfter("window.nativefn.$fn(").substringBeforeLast(");") }

    /** Lets the app run until the condition holds, at most for the given time. */
    fun idleUntil(millis: Long = 15000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Always runs the full time, since the condition never holds.
     */
    fun idle(millis: Long = 300) = idleUntil(millis) { false }

    fun gamePage(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().firstOrNull()

    fun popup(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<ErrorDialogFragment>().firstOrNull()

    /** The popup's title and message lines. */
    fun popupLines(activity: MainActivity): List<String> {
        // Throws when no popup is shown or its view has not been created.
        val view = popup(activity)!!.requireView()
        val messages = view.findViewById<android.view.ViewGroup>(R.id.messageListContainer)
        return listOf(view.findViewById<android.widget.TextView>(R.id.errorTitle).text.toString()) +
            (0 until messages.childCount).map { (messages.getChildAt(it) as android.widget.TextView).text.toString() }
    }

    /** The page calls the app's bridge object, as the page's scripts do. */
    fun callHandler(webView: WebView, vararg args: String) {
        // The name must match the one the app registers on the WebView.
        val bridge = shadowOf(webView).getJavascriptInterface("flutter_inappwebview")
        // The overload is picked by the argument count, all Strings. Two arguments call
        // callHandler(String, String).
        bridge.javaClass.getMethod("callHandler", *args.map { String::class.java }.toTypedArray()).invoke(bridge, *args)
    }
}

/** Keeps every script given to a WebView, where Robolectric keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: android.webkit.ValueCallback<String>?) {
        // Recorded before the shadow runs it, so the order of scripts is kept.
        AppHost.scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}
