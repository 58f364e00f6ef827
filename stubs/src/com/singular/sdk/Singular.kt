// Stand-in for the Singular attribution SDK (not served by the registry): the members that the
// app calls. Events are logged, not sent.
package com.singular.sdk

import android.content.Context
import android.util.Log
import com.android.billingclient.api.Purchase

/**
 * Each call here only logs, where the real SDK reports to Singular's servers, and init throws on
 * an empty key or secret.
 */
class SingularConfig(val apiKey: String, val secret: String) {
    var facebookAppId: String? = null
        private set

    fun withFacebookAppId(id: String) = apply { facebookAppId = id }
}

class SingularAdData(val adPlatform: String, val currency: String, val revenue: Double)

object Singular {
    private const val TAG = "Singular"

    fun init(context: Context, config: SingularConfig) {
        require(config.apiKey.isNotEmpty() && config.secret.isNotEmpty()) { "Singular needs a key and a secret" }
        Log.i(TAG, "init ${context.packageName}")
    }

    fun setCustomUserId(userId: String) {
        Log.i(TAG, "custom user id $userId")
    }

    fun event(name: String) {
        Log.i(TAG, "event $name")
    }

    fun revenue(currency: String, amount: Double, purchase: Purchase) {
        Log.i(TAG, "revenue $amount $currency for ${purchase.products}")
    }

    fun adRevenue(data: SingularAdData) {
        Log.i(TAG, "ad revenue ${data.revenue} ${data.currency} from ${data.adPlatform}")
    }
}
