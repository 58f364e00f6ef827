/*
 * Wraps the ad SDK's reward ad. init sets up the SDK and a revenue callback and replaces the
 * shared instance. showRewardAd stores the requested ad type, then shows a loaded ad or loads and
 * shows one. Of the SDK callbacks, only the earned one acts: it hands the stored ad type to the
 * listener given at init. Each reward ad's revenue goes to MarketingManager with its currency.
 */
package com.belnovo.truckmanager.ads

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.belnovo.truckmanager.R
import com.belnovo.truckmanager.managers.MarketingManager
import com.drateno.mas.Yodo1Mas
import com.drateno.mas.error.Yodo1MasError
import com.drateno.mas.reward.Yodo1MasRewardAd
import com.drateno.mas.reward.Yodo1MasRewardAdListener

/**
 * Shows reward ads through Drateno MAS. The earned reward goes to the listener for the ad type
 * that was asked for, and each ad's revenue to MarketingManager.
 */
class AdManager private constructor(private val listener: RewardEarnedListener) : Yodo1MasRewardAdListener {
    /**
     * Overwritten by each request, so a reward is reported under the latest type asked for.
     */
    private var adType: String? = null

    companion object {
        @Volatile
        private var instance: AdManager? = null

        /**
         * Each call replaces the listener, so the rewards reach the page that is open now.
         */
        fun init(listener: RewardEarnedListener, activity: AppCompatActivity) {
            Yodo1Mas.getInstance().init(activity, activity.getString(R.string.yodo_mas_app_key))
            Yodo1MasRewardAd.getInstance().setAdRevenueListener { _, adValue ->
                MarketingManager.getInstance().adWatchedEvent(adValue.currency, adValue.revenue)
            }
            instance = AdManager(listener)
        }

        fun getInstance(): AdManager {
            // Throws until init has run once.
            return instance ?: throw IllegalStateException("AdManager must be initialized first.")
        }
    }

    fun showRewardAd(adType: String, activity: AppCompatActivity) {
        this.adType = adType
        val rewardAd = Yodo1MasRewardAd.getInstance()
        // Set on each show, so the callbacks reach this instance even after init has replaced an
        // earlier one.
        rewardAd.setAdListener(this)
        if (rewardAd.isLoaded()) {
            rewardAd.showAd(activity, adType)
        } else {
            rewardAd.loadAndShowAd(activity, adType)
        }
    }

    override fun onRewardAdLoaded(ad: Yodo1MasRewardAd) {
        Log.d("AdManager", "Reward ad loaded")
    }

    override fun onRewardAdFailedToLoad(ad: Yodo1MasRewardAd, error: Yodo1MasError) {
        Log.e("AdManager", "Reward ad failed to load: ${error.message}")
    }

    override fun onRewardAdOpened(ad: Yodo1MasRewardAd) {
        Log.d("AdManager", "Reward ad opened")
    }

    override fun onRewardAdFailedToOpen(ad: Yodo1MasRewardAd, error: Yodo1MasError) {
        Log.e("AdManager", "Reward ad failed to open: ${error.message}")
    }

    override fun onRewardAdClosed(ad: Yodo1MasRewardAd) {
        Log.d("AdManager", "Reward ad closed")
    }

    override fun onRewardAdEarned(ad: Yodo1MasRewardAd) {
        // Nothing is reported if no ad has been asked for yet.
        adType?.let { listener.onRewardEarned(it) }
    }
}
