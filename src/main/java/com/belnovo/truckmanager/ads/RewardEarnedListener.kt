package com.belnovo.truckmanager.ads

/**
 * Told when the user has earned the reward of an ad shown for the given ad type.
 */
interface RewardEarnedListener {
    /**
     * adType is the string that was passed to showRewardAd.
     */
    fun onRewardEarned(adType: String)
}
