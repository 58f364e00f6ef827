/*
 * Bootstraps the app: it initializes the singleton managers, holds the splash screen while
 * authentication runs in the background, then either shows the web view fragment or an error
 * popup. A network callback shows a no-internet popup when the connection drops. When the
 * connection returns while that popup is up, the callback dismisses it and runs authentication
 * again. The callback is unregistered once the web view reports ready, or when the activity is
 * destroyed. Push-notification extras are handled both at launch and on new intents, and the
 * activity also drives the loader overlay and the notification permission request.
 */
package com.belnovo.truckmanager

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.games.PlayGamesSdk
import com.belnovo.truckmanager.fragments.WebViewFragment
import com.belnovo.truckmanager.helpers.ErrorHelper
import com.belnovo.truckmanager.helpers.ErrorType
import com.belnovo.truckmanager.helpers.NetworkMonitor
import com.belnovo.truckmanager.helpers.Utils
import com.belnovo.truckmanager.helpers.WebViewListener
import com.belnovo.truckmanager.loader.LoaderListener
import com.belnovo.truckmanager.loader.LoaderManager
import com.belnovo.truckmanager.managers.AuthManager
import com.belnovo.truckmanager.managers.GlobalManager
import com.belnovo.truckmanager.managers.HttpManager
import com.belnovo.truckmanager.managers.Language
import com.belnovo.truckmanager.managers.LanguageManager
import com.belnovo.truckmanager.managers.MarketingManager
import com.belnovo.truckmanager.managers.SharedPrefsManager
import com.belnovo.truckmanager.notifications.NotificationManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch

import org.json.JSONObject

import java.util.Locale

@SuppressLint("CustomSplashScreen")
class MainActivity : AppCompatActivity(R.layout.activity_main), WebViewListener, LoaderListener {

    /**
     * Set to null in onWebViewReady, after which onAvailable, onLost and onDestroy find nothing to
     * update or unregister.
     */
    private var networkMonitor: NetworkMonitor? = null
    /**
     * Read by the splash keep-on-screen condition; it turns false once checkUser returns, whether
     * authentication succeeded or failed.
     */
    private var isAuthenticating = true
    /**
     * Matched in onRequestPermissionsResult to pick out the notification request.
     */
    private val NOTIFICATION_PERMISSION_REQUEST_CODE = 1

    @SuppressLint("MutatingSharedPrefs")
    public override fun onCreate(saveInstanceState: Bundle?) {
        // Called before super.onCreate, because the layout passed to the constructor is set as the
        // content view there, and window features must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        MarketingManager.init(this)
        LanguageManager.init()
        PlayGamesSdk.initialize(this)
        SharedPrefsManager.init(this)
        HttpManager.init(this)
        GlobalManager.init(this)
        LoaderManager.init(this)

        // Also has to come before super.onCreate; the splash stays up for as long as the lambda
        // returns true.
        installSplashScreen().setKeepOnScreenCondition { isAuthenticating }

        lifecycleScope.launch(Dispatchers.IO) {
            checkUser()
            isAuthenticating = false
        }

        super.onCreate(saveInstanceState)

        // Draws behind the system bars and hides them; a swipe shows them only briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController =
            WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.apply {
            hide(WindowInsetsCompat.Type.systemBars())
            hide(WindowInsetsCompat.Type.tappableElement())
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        }

        networkMonitor = NetworkMonitor(this)
        networkMonitor?.registerNetworkCallback(networkCallback)

        // Marking the network as lost here lets the first later onAvailable count as a recovery
        // and retry authentication.
        if (!Utils.isOnline(this)) {
            showErrorPopup(ErrorType.NO_INTERNET)
            networkMonitor?.wasLost = true
        }

        // The extra is a JSON object string such as {"message_id":"42"}; optString yields an empty
        // string when the key is absent.
        intent.extras?.let { pushData ->
            val messageDataString = pushData.getString("message_data")
            messageDataString?.let {
                val jsonObject = JSONObject(it)
                val messageId = jsonObject.optString("message_id")
                NotificationManager.handlePushClicked(messageId, this)
            }
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun checkUser() {
        val authManager = AuthManager()
        val result = authManager.authenticateUser(this)
        if (result) {
            Log.d("Splash", "Authentication complete")
            showWebViewFragment()
        } else {
            Log.e("Splash", "Authentication failed")
            showErrorPopup(ErrorType.SERVER_ERROR, "Authentication failed")
        }


    }

    private fun showWebViewFragment() {
        val webViewFragment = WebViewFragment()
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Puts the fragment into the window's content root, which also holds activity_main, so the
        // loader overlay views can still be found by id.
        transaction.replace(android.R.id.content, webViewFragment)
        // Lets the commit run even if the activity's state was already saved, for example when
        // authentication ends while the app is in the background.
        transaction.commitAllowingStateLoss()
    }

    private fun showErrorPopup(
        errorType: ErrorType,
        additionalMessage: String? = null
    ) {
        ErrorHelper.showErrorPopup(this, errorType, additionalMessage)
    }

    /**
     * onAvailable acts only if a loss was recorded and the popup shown is the no-internet one, so
     * a server-error popup is left in place; the retry runs on the lifecycle scope's main
     * dispatcher.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (networkMonitor?.wasLost == true && ErrorHelper.currentErrorType == ErrorType.NO_INTERNET) {
                ErrorHelper.dismissErrorPopup()
                lifecycleScope.launch {
                    checkUser()
                }
            }
        }

        override fun onLost(network: Network) {
            networkMonitor?.wasLost = true
            showErrorPopup(ErrorType.NO_INTERNET)
        }
    }

    /**
     * Once the page is ready, connectivity is no longer watched here.
     */
    override fun onWebViewReady() {
        networkMonitor?.unregisterNetworkCallback(networkCallback)
        networkMonitor = null
    }

    override fun onDestroy() {
        // Not unregistered yet when the page never became ready.
        networkMonitor?.unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent return this one; the push
        // handling matches onCreate for an activity that is already running.
        setIntent(intent)
        intent?.extras?.let { pushData ->
            val messageDataString = pushData.getString("message_data")
            messageDataString?.let {
                val jsonObject = JSONObject(it)
                val messageId = jsonObject.optString("message_id")
                NotificationManager.handlePushClicked(messageId, this)
            }
        }
    }

    /**
     * The overlay and icon come from activity_main; the rotate animation runs until stopLoader
     * clears it.
     */
    override fun startLoader() {
        findViewById<View>(R.id.loading_overlay).visibility = View.VISIBLE

        val loadingIcon = findViewById<View>(R.id.loading_icon)
        val rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate)
        loadingIcon.startAnimation(rotateAnimation)
    }

    override fun stopLoader() {
        findViewById<View>(R.id.loading_overlay).visibility = View.GONE

        val loadingIcon = findViewById<View>(R.id.loading_icon)
        loadingIcon.clearAnimation()
    }

    /**
     * The callback gets true right away when the permission is already held or the API level is
     * below 33; otherwise a system dialog opens and its answer goes to onRequestPermissionsResult,
     * which initializes notifications on a grant.
     */
    fun askNotificationPermission(callback: (Boolean) -> Any) {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                callback(true)
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                )
            }
        } else {
            // Permission is not required for API levels lower than TIRAMISU
            callback(true)
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // grantResults can be empty when the request is interrupted, and that case is treated
            // as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                NotificationManager.initNotifications(this)
            } else {
                Log.d("Notification", "Notification permission denied")
            }
        }
    }

}

/**
 * A suffix such as "en-US" splits into two parts and gives Locale("en", "US"); a suffix with any
 * other number of parts falls back to Locale(suffixIos).
 */
fun Context.updateLocale(languageData: Language): Context {
    val locale = if (languageData.suffix.split("-").size == 2) {
        val code = languageData.suffix.split("-")
        Locale(code[0], code[1])
    } else {
        Locale(languageData.suffixIos)
    }
    // This changes the process-wide default locale, not only the returned context.
    Locale.setDefault(locale)
    // Works on a copy, so the receiver's own resources keep their configuration; only the returned
    // context uses the new locale and layout direction.
    val config = Configuration(resources.configuration)
    config.setLocale(locale)
    config.setLayoutDirection(locale)
    return createConfigurationContext(config)
}
