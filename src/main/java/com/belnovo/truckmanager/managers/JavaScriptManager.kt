/*
 * Sends native events into the page loaded in a WebView by building small JavaScript snippets that
 * call functions the page publishes on window.nativefn. Every public method goes through
 * runJavaScriptFn and formats its arguments as JavaScript source text: jsString makes a quoted,
 * escaped string literal, while initPlatformData passes a raw object literal. Calls are
 * fire-and-forget, since no result callback is given to evaluateJavascript.
 */
package com.belnovo.truckmanager.managers

import android.content.Context
import android.webkit.WebView
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.belnovo.truckmanager.enums.PrefKey
import com.belnovo.truckmanager.notifications.LocalNotification
import org.json.JSONArray
import org.json.JSONObject

object JavaScriptManager {

    // Calls window.nativefn.<fn>(params) only if the page has registered such a function
    fun runJavaScriptFn(fn: String, params: String? = null, webView: WebView) {
        // The optional chaining and the && short-circuit make the call a no-op when nativefn or
        // the named function is absent, so the page does not throw. The params text is inserted
        // verbatim and must already be valid JavaScript argument text.
        webView.evaluateJavascript(
            """
            typeof window.nativefn?.${fn} === 'function' && window.nativefn.${fn}(${params ?: ""});
        """.trimIndent(), null
        )
    }

    /**
     * JSONObject.quote escapes quotes, backslashes and control characters, so any text, including
     * serialized JSON, reaches the page as a single string argument.
     */
    private fun jsString(value: Any): String = JSONObject.quote(value.toString())

    fun checkFeatures(webView: WebView) {
        runJavaScriptFn("checkFeatures", webView = webView)
    }

    fun pauseGame(webView: WebView) {
        runJavaScriptFn("pauseGame", webView = webView)
    }

    fun unpauseGame(webView: WebView) {
        runJavaScriptFn("unpauseGame", webView = webView)
    }

    fun errorHook(data: Map<String, Any>, webView: WebView) {
        val body = JSONObject(data)
        // The page receives the body as a JSON string, not an object, because it is quoted first.
        runJavaScriptFn("nativeErrorHook", jsString(body), webView = webView)
    }

    fun initPlatformData(
        context: Context?,
        insets: Map<String, Int>,
        productDetails: List<Map<String, String>>,
        webView: WebView
    ) {
        val version = if (context != null) {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } else "0.0.0"

        val data = JSONObject().apply {
            put("platform", "android")
            put("version", version)
            put("safeAreaInsets", JSONObject(insets))
            put("userId", SharedPrefsManager.getInstance().getLong(PrefKey.USER_ID))
            put("iapProductsDetails", JSONArray(productDetails))
            put("isRatingAvailable", true)
        }
        // Unlike the other calls, the object is not quoted, so the page receives it as an object
        // literal.
        runJavaScriptFn("initPlatformData", "${data}", webView = webView)
    }

    fun loginFromNative(webView: WebView) {
        val authToken =
            SharedPrefsManager.getInstance().getString(PrefKey.ACCESS_TOKEN) ?: return
        runJavaScriptFn("loginFromNative", jsString(authToken), webView = webView)
    }

    fun routeToName(name: String, webView: WebView) {
        runJavaScriptFn("routeToName", jsString(name), webView = webView)
    }

    fun validatePayment(purchase: Purchase, product: ProductDetails, webView: WebView) {
        val payload = JSONObject().apply {
            put("signature", purchase.signature)

            put("json", purchase.originalJson)
        }
        // The product must have one-time offer details, or the !! throws. Micros are converted to
        // units, so 1990000 becomes 1.99, which is then passed as the string "1.99".
        val price = product.oneTimePurchaseOfferDetails!!.priceAmountMicros / 1000000.0
        val currency = product.oneTimePurchaseOfferDetails!!.priceCurrencyCode
        runJavaScriptFn(
            "validatePayment",
            "${jsString("googleplay")}, ${jsString(payload)}, ${jsString(price)}, ${jsString(currency)}",
            webView = webView
        )
    }

    fun setGameLanguage(suffix: String, webView: WebView) {
        runJavaScriptFn("setGameLanguage", jsString(suffix), webView = webView)
    }

    fun sendMessage(message: LocalNotification, webView: WebView) {
        runJavaScriptFn("processNotification", jsString(message.toJson()), webView = webView)
    }

    fun giveAdReward(adType: String, webView: WebView) {
        runJavaScriptFn("giveAdReward", jsString(adType), webView = webView)
    }

    fun inputValueUpdate(value: String, inputId: String, webView: WebView) {
        runJavaScriptFn("inputValueUpdate", "${jsString(value)}, ${jsString(inputId)}", webView = webView)
    }

}
