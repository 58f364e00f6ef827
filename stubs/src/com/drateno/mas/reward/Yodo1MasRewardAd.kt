// Stand-in for the Drateno MAS ad SDK (not served by the registry): the reward ad, with the calls
// in the form that the SDK's callers make them. A loaded ad opens, is earned, reports its revenue
// and closes; nothing is drawn.
package com.drateno.mas.reward

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.drateno.mas.Yodo1Mas
import com.drateno.mas.ad.Yodo1MasAdValue
import com.drateno.mas.error.Yodo1MasError

/**
 * A show here fires opened, revenue, earned and closed back to back in one main-thread post, with
 * the revenue fixed at ECPM / 1000 = 0.012 USD, whereas the real SDK displays an ad and reports
 * closing only once the user dismisses it.
 */
interface Yodo1MasRewardAdListener {
    fun onRewardAdLoaded(ad: Yodo1MasRewardAd)
    fun onRewardAdFailedToLoad(ad: Yodo1MasRewardAd, error: Yodo1MasError)
    fun onRewardAdOpened(ad: Yodo1MasRewardAd)
    fun onRewardAdFailedToOpen(ad: Yodo1MasRewardAd, error: Yodo1MasError)
    fun onRewardAdClosed(ad: Yodo1MasRewardAd)
    fun onRewardAdEarned(ad: Yodo1MasRewardAd)
}

fun interface Yodo1MasAdRevenueListener {
    fun onAdRevenue(ad: Yodo1MasRewardAd, adValue: Yodo1MasAdValue)
}

class Yodo1MasRewardAd private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private var listener: Yodo1MasRewardAdListener? = null
    private var revenueListener: Yodo1MasAdRevenueListener? = null
    private var loaded = false

    fun setAdListener(listener: Yodo1MasRewardAdListener) {
        this.listener = listener
    }

    fun setAdRevenueListener(listener: Yodo1MasAdRevenueListener) {
        revenueListener = listener
    }

    fun isLoaded() = loaded

    fun loadAd(activity: Activity) {
        main.post {
            if (Yodo1Mas.getInstance().appKey == null) {
                listener?.onRewardAdFailedToLoad(this, Yodo1MasError(-1, "The SDK is not initialized"))
            } else {
                loaded = true
                listener?.onRewardAdLoaded(this)
            }
        }
    }

    fun showAd(activity: Activity, placement: String) {
        main.post {
            val listener = listener
            if (!loaded) {
                listener?.onRewardAdFailedToOpen(this, Yodo1MasError(-2, "No ad is loaded for $placement"))
                return@post
            }
            loaded = false
            listener?.onRewardAdOpened(this)
            revenueListener?.onAdRevenue(this, Yodo1MasAdValue().apply {
                currency = "USD"
                networkName = "Drateno MAS"
                revenuePrecision = "estimated"
                revenue = ECPM / 1000
            })
            listener?.onRewardAdEarned(this)
            listener?.onRewardAdClosed(this)
        }
    }

    fun loadAndShowAd(activity: Activity, placement: String) {
        loadAd(activity)
        showAd(activity, placement)
    }

    companion object {
        // The stand-in's price of a thousand rewarded impressions, in USD.
        private const val ECPM = 12.0
        private val instance = Yodo1MasRewardAd()

        @JvmStatic
        fun getInstance() = instance
    }
}
