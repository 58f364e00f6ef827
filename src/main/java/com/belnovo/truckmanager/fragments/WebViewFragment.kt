/*
 * Hosts a web game in a WebView and connects it to native billing, notifications, ads, store
 * review, language settings and a native text field. The page calls into the fragment through a
 * JavaScript interface registered as "flutter_inappwebview". The handler "onWebReady" marks the
 * page as ready, and every other handler passes its argument string to processMessage.
 * processMessage parses that string as JSON and dispatches on its "method" field on the main
 * thread through rootView.post. Native events such as purchases, notifications, ad rewards and
 * pause/resume are also posted to rootView, then forwarded to the page through JavaScriptManager
 * on the same webView. isWebReady controls whether inset updates and pause/unpause messages are
 * sent.
 */
package com.belnovo.truckmanager.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import com.google.android.play.core.review.ReviewManagerFactory
import com.belnovo.truckmanager.R
import com.belnovo.truckmanager.ads.AdManager
import com.belnovo.truckmanager.ads.RewardEarnedListener
import com.belnovo.truckmanager.enums.JsMethod
import com.belnovo.truckmanager.helpers.KeyboardVisibilityListener
import com.belnovo.truckmanager.helpers.Utils
import com.belnovo.truckmanager.helpers.WebViewListener
import com.belnovo.truckmanager.iap.BillingManager
import com.belnovo.truckmanager.iap.PurchaseListener
import com.belnovo.truckmanager.loader.LoaderManager
import com.belnovo.truckmanager.managers.AuthManager
import com.belnovo.truckmanager.managers.JavaScriptManager
import com.belnovo.truckmanager.managers.LanguageManager
import com.belnovo.truckmanager.notifications.LocalNotification
import com.belnovo.truckmanager.notifications.NotificationListener
import com.belnovo.truckmanager.notifications.NotificationManager
import kotlinx.coroutines.launch
import org.json.JSONObject

class WebViewFragment : Fragment(), PurchaseListener, NotificationListener, RewardEarnedListener {
    /**
     * Set to true only by onWebReady and never reset in this class. Until it is true, the insets
     * listener returns early and onPause/onResume send nothing to the page.
     */
    private var isWebReady = false

    private lateinit var webView: WebView
    private lateinit var rootView: View
    private lateinit var billingManager: BillingManager
    /**
     * Insets last sent with initPlatformData. Null means nothing has been sent yet, so the next
     * insets pass sends again; showConsent sets it back to null for this reason.
     */
    private var lastSafeAreaInsets: Map<String, Int>? = null
    private lateinit var keyboardListener: KeyboardVisibilityListener

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        rootView = view;
        webView = view.findViewById(R.id.webview);
        // JavaScript and DOM storage are enabled because the page drives the whole game. textZoom
        // 100 keeps the system font scale from resizing the page's text.
        webView.settings.apply {
            javaScriptEnabled = true;
            domStorageEnabled = true;
            loadWithOverviewMode = true;
            useWideViewPort = true;
            builtInZoomControls = false;
            displayZoomControls = false;
            cacheMode = WebSettings.LOAD_DEFAULT;
            textZoom = 100;
        };
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.webViewClient = object : WebViewClient() {
            // Older String overload: it only logs and returns false, so the WebView itself loads
            // every URL that reaches it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                android.util.Log.d("WebView", "Overriding $url")
                return false;
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // This is a plain string prefix test against base_url. A link under that prefix
                // stays in the WebView; any other link is handed to an external app with
                // ACTION_VIEW, and true is returned so the WebView does not navigate.
                val url = request?.url.toString()
                val baseUrl = getString(R.string.base_url)
                if(!url.startsWith(baseUrl)){

                    // If no activity can handle the link, the exception is swallowed and true is
                    // still returned, so the page stays where it is.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW,  request?.url)
                        startActivity(intent)
                    }catch (e: Exception){
                        // no app available to open the link
                    }
                    return true;
                }else{
                    return false;
                }
            }
        }
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun callHandler(handler: String) {
                handler.let {
                    if (it == "onWebReady") {
                        onWebReady();
                    } else {
                        processMessage("")
                    }
                };
            }

            @JavascriptInterface
            fun callHandler(handler: String, args: String) {
                handler.let {
                    if (it == "onWebReady") {
                        onWebReady();
                    } else {
                        processMessage(args);
                    }
                };
            }

        }, "flutter_inappwebview")
        webView.setWebChromeClient(WebChromeClient())
        webView.loadUrl(Utils.getUrl(getString(R.string.game_landing_page), context))

        rootView.setOnApplyWindowInsetsListener { view, insets ->
            // only send insets after webview is ready
            if(!isWebReady) return@setOnApplyWindowInsetsListener insets;
            // Starts from all zeros, so the page receives zero insets when the display has no
            // cutout.
            val safeAreaInsets = hashMapOf(Pair("top", 0), Pair("right", 0), Pair("bottom", 0), Pair("left", 0));
            val cutout =
                view.rootWindowInsets?.displayCutout;
            safeAreaInsets.apply {
                if (cutout != null) {
                    put("top", cutout.safeInsetTop)
                    // Left and right cutout insets are divided by 2.5 and floored, while top and
                    // bottom are passed unchanged. For example, safeInsetRight 100 gives 40, and
                    // 101 gives floor(40.4) = 40.
                    put("right", Math.floor(cutout.safeInsetRight / 2.5).toInt())
                    put("bottom", cutout.safeInsetBottom)
                    put("left", Math.floor(cutout.safeInsetLeft / 2.5).toInt())
                }
            };
            // if insets have changed
            if(lastSafeAreaInsets == null || lastSafeAreaInsets != safeAreaInsets){
                // HashMap equality compares the entries, so a repeat pass with the same four
                // values sends nothing. Product details from billingManager are sent together with
                // the insets.
                JavaScriptManager.initPlatformData(context, safeAreaInsets, billingManager.productDetailsJson, webView);
            }
            lastSafeAreaInsets = safeAreaInsets;
            // Returns the insets unchanged, so this listener does not consume them.
            insets;
        }

        // billing setup
        lifecycleScope.launch {
            // billingManager is assigned only when this coroutine finishes init. Every later use
            // of billingManager in this class relies on that assignment having happened.
            billingManager = BillingManager().init((context as AppCompatActivity))
        };

        // Paired with detachNotificationListener in onDestroyView, so the fragment stops receiving
        // notifications once its view is gone.
        NotificationManager.attachNotificationListener(this);

        // When the keyboard opens, the shared native_input field is shown, focused and given a
        // cursor at the end of its text. It is also lifted by the keyboard height so it sits above
        // the keyboard. Hiding is handled by the editor action in displayNativeKeyboard, not here.
        keyboardListener = KeyboardVisibilityListener(rootView) { visible, height ->
            if (visible) {
                val editText = rootView.findViewById<EditText>(R.id.native_input)
                editText.visibility = View.VISIBLE
                editText.requestFocus()
                editText.setSelection(editText.text.length)
                editText.translationY = -height.toFloat()
            }
        };
        keyboardListener.start();

        return view;
    }

    /**
     * The listeners are detached and the WebView destroyed before super runs, so no later callback
     * posts work into a destroyed WebView.
     */
    override fun onDestroyView() {
        NotificationManager.detachNotificationListener(this);
        keyboardListener.stop();
        webView.destroy()
        super.onDestroyView()
    }

    /**
     * Looks up product details by the first product id of the purchase, and validation then runs
     * on the main thread. The finally block stops the loader in every case: details found, details
     * missing, or an exception such as an empty products list.
     */
    override fun onPurchaseSuccess(purchase: Purchase) {
        try {
            val details = billingManager.productDetailsSkuMap[purchase.products[0]];
            if(details != null) {
                rootView.post({
                    JavaScriptManager.validatePayment(
                        purchase,
                        details,
                        webView
                    );
                })
            }else{
                android.util.Log.e("WebView", "Product not found for purchase: ${purchase.products[0]}")
            }
        } catch (e: Exception) {
            android.util.Log.e("WebView", "Error validating purchase: ${e.message}")
        }finally {
            LoaderManager.getInstance().stopLoader();
        }
    }

    /**
     * Called from the JavaScript bridge. The host context must implement WebViewListener.
     * requestApplyInsets makes the insets listener run now that isWebReady is true, which sends
     * the first initPlatformData.
     */
    public fun onWebReady(){
        // tells web view to send 'update safeArea' event
        isWebReady = true
        (context as WebViewListener).onWebViewReady()
        rootView.post {
            ViewCompat.requestApplyInsets(rootView);
            JavaScriptManager.checkFeatures(webView)
        }
        AdManager.init(this, requireContext() as AppCompatActivity);
    }
    /**
     * Posted so the JavaScript call runs on the view's thread rather than on the caller's thread.
     */
    override fun onNotificationReceived(message: LocalNotification) {
        rootView.post {
            JavaScriptManager.sendMessage(message, webView);
        }
    }

    override fun onRewardEarned(adType: String) {
        rootView.post {
            JavaScriptManager.giveAdReward(adType, webView);
        }
    }

    /**
     * Pause and unpause are sent only once the page has reported ready, because earlier calls
     * would reach a page that cannot handle them.
     */
    override fun onPause() {
        super.onPause()
        if(isWebReady){
            rootView.post {
                JavaScriptManager.pauseGame(webView);
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if(isWebReady){
            rootView.post {
                JavaScriptManager.unpauseGame(webView);
            }
        }
    }

    /**
     * The null check only catches direct callers. processMessage passes optString, which gives ""
     * for a missing key, never null.
     */
    fun displayNativeKeyboard(inputId: String?, value: String?, placeholder: String, capitalization: String) {
        if(inputId == null){
            android.util.Log.e("WebView", "Input ID is null")
            return
        }
        val editText = rootView.findViewById<EditText>(R.id.native_input);

        editText.setText(
            Editable.Factory.getInstance()
                .newEditable(value ?: "")
        )
        editText.hint = placeholder

        // An unknown or empty capitalization value falls back to plain text input.
        val inputType: Int = when(capitalization) {
            "numbers" -> InputType.TYPE_CLASS_NUMBER
            "words" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            "sentences" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            "characters" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            else -> InputType.TYPE_CLASS_TEXT
        }

        editText.inputType = inputType;

        // The listener is replaced on each call, so it always carries the latest inputId. On DONE
        // or NEXT the text goes back to the page, the field is hidden and the keyboard is closed.
        // Returning false lets the default editor handling still run.
        editText.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE || EditorInfo.IME_ACTION_NEXT == actionId) {
                val value = editText.text.toString()
                JavaScriptManager.inputValueUpdate(value, inputId, webView)
                editText.visibility = View.GONE

                val inputMethodManager = context?.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(rootView.windowToken, 0)
            }
            false
        }
    }
    /**
     * Asks Play for a review flow and launches it when the request succeeds; the result of the
     * flow is ignored. If the request fails, the error is logged and the play_store_url page is
     * opened instead.
     */
    fun launchReviewFlow() {
        val manager = ReviewManagerFactory.create(requireContext())
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Review flow is ready to be launched
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(requireActivity(), reviewInfo)
                flow.addOnCompleteListener {
                    // The review flow has finished.
                }
            } else {
                // fall back to the store page
                android.util.Log.e("WebView", "Error launching review flow: ${task.exception?.message}")
                val playStoreUrl = getString(R.string.play_store_url)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl));
                startActivity(intent);
            }

        }
    }

    /**
     * Parses and dispatches one bridge message on the main thread. The "method" value must match a
     * JsMethod entry name exactly, and "params" defaults to an empty object. An unknown name gives
     * unimplemented_method and a missing field gives missing_method_field. Any exception, from
     * parsing or from a handler branch, gives decoding_error. Double quotes in the echoed message
     * are turned into single quotes.
     */
    fun processMessage(message: String) {
        rootView.post {
            try {
                val jsonMessage = JSONObject(message);
                if (jsonMessage.has("method")) {
                    val methodName = jsonMessage.getString("method");
                    val method: JsMethod? = JsMethod.entries.find { it.name == methodName };
                    // If "params" exists but is not an object, getJSONObject throws and the catch
                    // block reports decoding_error.
                    val params = if (jsonMessage.has("params")) {
                        jsonMessage.getJSONObject("params");
                    } else {
                        JSONObject()
                    }
                    when (method) {
                        null -> {
                            val error = mapOf(
                                "error" to "unimplemented_method",
                                "method" to methodName,
                                "message" to message.replace("\"", "'")
                            )
                            JavaScriptManager.errorHook(error, webView)
                        }

                        // Replies only when the name is unknown. For example, methodToCheck
                        // "buyProduct" sends nothing back, while "foo" sends unimplemented_method
                        // with method "foo".
                        JsMethod.checkMethod -> if(!JsMethod.entries.any { it.name == params.optString("methodToCheck") }) {
                            val error = mapOf(
                                "error" to "unimplemented_method",
                                "method" to params.optString("methodToCheck"),
                            )

                            JavaScriptManager.errorHook(error, webView)
                        }

                        JsMethod.startLogin -> {
                            JavaScriptManager.loginFromNative(webView)
                        }
                        JsMethod.showConsent -> {
                            // forces platform data to be sent again on the next insets pass
                            lastSafeAreaInsets = null

                        }
                        JsMethod.continueToGame -> {
                            // Tells the page to route to its "Loading" route by name.
                            JavaScriptManager.routeToName(
                                "Loading",
                                webView
                            )
                        }
                        JsMethod.buyProduct -> {
                            // A missing "sku" becomes "", which is passed on as is.
                            billingManager.launchPurchaseFlow(
                                activity,
                                params.optString("sku")
                            )
                        }

                        // Registers this fragment for purchase callbacks before starting the
                        // unconsumed-purchase check. checkPendingPurchases runs the same check
                        // without registering.
                        JsMethod.beginPurchaseListening -> {
                            billingManager.setPurchaseListener(this)
                            billingManager.checkUnconsumedPurchases()
                        }
                        JsMethod.checkPendingPurchases -> {
                            billingManager.checkUnconsumedPurchases()
                        }
                        JsMethod.acknowledgePurchase -> {
                            billingManager.acknowledgePurchase(
                                params.optString("token"),
                                context
                            )
                        }
                        // After logging out, the activity is recreated, which rebuilds this
                        // fragment and reloads the page.
                        JsMethod.logout -> {
                            val authManager = AuthManager();
                            authManager.logout(activity as AppCompatActivity);
                            activity?.recreate();
                        }
                        JsMethod.initNotifications -> {
                            NotificationManager.init(requireContext());
                        }
                        // The "message" parameter is itself a JSON string, which
                        // LocalNotification.fromJson decodes.
                        JsMethod.showLocalNotification -> {
                            val message = params.optString("message");
                            val localNotification = LocalNotification.fromJson(message);
                            NotificationManager.showLocalNotification(
                                localNotification,
                                requireContext()
                            )
                        }

                        JsMethod.watchAd -> {
                            val adType = params.optString("adType");
                            AdManager.getInstance().showRewardAd(
                                adType,
                                requireContext() as AppCompatActivity
                            );
                        }

                        // Sends the saved app language suffix to the page; the message params are
                        // ignored here.
                        JsMethod.setGameLanguage -> {
                            val appLanguage = LanguageManager.getInstance().getSavedLanguage();
                            JavaScriptManager.setGameLanguage(appLanguage.suffix, webView);
                        }
                        JsMethod.setAppLanguage -> {
                            LanguageManager.getInstance().setSavedLanguage(params.optString("language"));
                        }
                        JsMethod.inputFocus -> {
                            displayNativeKeyboard(params.optString("inputId"), params.optString("value"), params.optString("placeholder"), params.optString("capitalization"))
                        }
                        JsMethod.requestAppReview -> {
                            launchReviewFlow()
                        }

                        else -> {
                            // JsMethod entries with no branch above are only logged, and nothing
                            // is sent back to the page.
                            android.util.Log.d("WebView", "called unimplemented js method: $method")
                        }
                    }
                } else {
                    val error = mapOf(
                        "error" to "missing_method_field",
                        "message" to message.replace("\"", "'")
                    )
                    JavaScriptManager.errorHook(error, webView)
                }
            } catch (e: Exception) {
                val error = mapOf(
                    "error" to "decoding_error",
                    "message" to message.replace("\"", "'")
                )
                JavaScriptManager.errorHook(error, webView)
            }
        }
    }
}
