/*
 * Forwards user identity, signup, purchase and ad-revenue events to Firebase Analytics and the
 * Singular SDK through one process-wide instance. The companion's init must run before
 * getInstance. Building the instance first starts Singular with keys read from string resources,
 * then gets the Firebase Analytics handle. Purchase and ad events are logged to Firebase first and
 * are then reported to Singular only if its start did not throw, so a Singular failure never drops
 * the Firebase event. Signup goes to Singular alone.
 */
package com.belnovo.truckmanager.managers

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.singular.sdk.Singular
import com.singular.sdk.SingularAdData
import com.singular.sdk.SingularConfig
import com.belnovo.truckmanager.R

class MarketingManager private constructor(context: Context) {

    companion object {
        /**
         * Volatile together with the double-checked lock in init means concurrent first calls
         * create at most one instance, and every thread sees it once it is set.
         */
        @Volatile
        private var instance: MarketingManager? = null

        fun init(context: Context) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = MarketingManager(context)
                    }
                }
            }
        }

        /**
         * Throws IllegalStateException until init has run once.
         */
        fun getInstance(): MarketingManager {
            return instance ?: throw IllegalStateException("MarketingManager must be initialized first.")
        }
    }

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Stays false when Singular.init throws. It gates the Singular calls in the event methods.
     */
    private var isSingularSdkInitialized: Boolean = false

    init {
        initSingularSdk(context)

        firebaseAnalytics = Firebase.analytics
    }

    fun setUserId(userId: String) {
        firebaseAnalytics.setUserId(userId)

        Singular.setCustomUserId(userId)
    }

    fun initSingularSdk(context: Context) {
        val singularConfig = SingularConfig(
            context.getString(R.string.singular_sdk_key),
            context.getString(R.string.singular_sdk_secret))
            .withFacebookAppId(context.getString(R.string.facebook_app_id))

        try {
            Singular.init(context, singularConfig)

            Log.d("MarketingManager", "Singular SDK initialized successfully")
            // Set only after Singular.init returns, so an exception skips this line and leaves the
            // flag false.
            isSingularSdkInitialized = true
        } catch (e: Exception) {
            Log.e("MarketingManager", "Failed to initialize Singular SDK: ${e.message}")
        }
    }

    fun signupEvent() {
        if (isSingularSdkInitialized) {
            Singular.event("signup")
        }
        else {
            Log.e("MarketingManager", "Singular SDK is not initialized")
        }
    }

    // Method to handle purchase events
    fun purchaseEvent(productDetails: ProductDetails?, purchase: Purchase) {
        // When productDetails is null, the item id and currency are put as null and the value
        // falls back to 0.0 below.
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, productDetails?.productId)
            putString(FirebaseAnalytics.Param.CURRENCY, productDetails?.oneTimePurchaseOfferDetails?.priceCurrencyCode)

            // Converts micros to a currency amount, for example 4_990_000 micros gives 4.99. A
            // missing product or one-time offer gives 0.0.
            val value = productDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros?.div(1_000_000.0) ?: 0.0
            putDouble(FirebaseAnalytics.Param.VALUE, value)

            putString(FirebaseAnalytics.Param.AFFILIATION, "Google Play Store")
        }

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params)

        // The Firebase purchase event above is logged even when this returns early.
        if (!isSingularSdkInitialized) {
            Log.e("MarketingManager", "Singular SDK is not initialized")
            return
        }

        if (productDetails == null) {
            Log.e("MarketingManager", "Product details are null")
            return
        }

        Singular.revenue(productDetails.oneTimePurchaseOfferDetails!!.priceCurrencyCode, productDetails.oneTimePurchaseOfferDetails!!.priceAmountMicros / 1_000_000.0, purchase)
    }

    fun adWatchedEvent(currency: String, revenue: Double) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.CURRENCY, currency)
            putDouble(FirebaseAnalytics.Param.VALUE, revenue)
        }

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params)

        if (!isSingularSdkInitialized) {
            Log.e("MarketingManager", "Singular SDK is not initialized")
            return
        }

        // Reports the given currency and revenue to Singular under a fixed network label.
        Singular.adRevenue(SingularAdData("Drateno MAS", currency, revenue))
    }
}
