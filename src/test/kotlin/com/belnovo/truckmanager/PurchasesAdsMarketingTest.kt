/*
 * Covers the shop, rewarded ads and marketing reports on a signed-in page that AppHost.ready has
 * prepared. The shop test reads BillingManager's private skuList by reflection. It then checks
 * that purchase requests made without a store neither validate a payment nor report an error. Ad
 * revenue and marketing events are checked through the log lines that singular() collects.
 */
package com.belnovo.truckmanager

import android.view.View
import com.belnovo.truckmanager.enums.PrefKey
import com.belnovo.truckmanager.iap.BillingManager
import com.belnovo.truckmanager.managers.SharedPrefsManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PurchasesAdsMarketingTest {
    /**
     * Returns, in order, the messages logged under that tag so far in the test.
     */
    private fun singular() = ShadowLog.getLogsForTag("Singular").map { it.msg }

    private fun readyPage(): MainActivity {
        val activity = AppHost.signIn()
        AppHost.ready(activity)
        return activity
    }

    @Test
    fun shopSkusComeFromTheServerAndNothingIsBoughtWithoutAStore() {
        val activity = readyPage()
        val skus = BillingManager::class.java.getDeclaredField("skuList").apply { isAccessible = true }
            .get(AppHost.billingManager(activity))
        assertEquals(listOf("coins_pack_small", "coins_pack_large", "premium_truck"), skus)
        // The page receives an empty iapProductsDetails array, because no product details are
        // loaded without a store.
        assertEquals(0, JSONObject(AppHost.calls("initPlatformData").single())
            .getJSONArray("iapProductsDetails").length())
        AppHost.send(activity, """{"method":"beginPurchaseListening"}""")
        AppHost.send(activity, """{"method":"buyProduct","params":{"sku":"coins_pack_small"}}""")
        AppHost.send(activity, """{"method":"checkPendingPurchases"}""")
        // The loading overlay must be gone after the purchase calls, so none of them leaves it
        // showing.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_overlay).visibility)
        assertTrue(AppHost.scripts.none { it.contains("validatePayment(") || it.contains("nativeErrorHook(") })
    }

    @Test
    fun watchAdRewardsTheAskedTypeAndReportsItsRevenue() {
        val activity = readyPage()
        AppHost.send(activity, """{"method":"watchAd","params":{"adType":"double_income"}}""")
        AppHost.idleUntil { AppHost.scripts.any { it.contains("giveAdReward(") } }
        assertEquals(listOf("\"double_income\""), AppHost.calls("giveAdReward"))
        // Exactly one revenue line is expected for the single ad that was shown.
        assertEquals(listOf("ad revenue 0.012 USD from Drateno MAS"), singular().filter { it.startsWith("ad revenue") })
    }

    @Test
    fun marketingGetsTheUserIdAndOneSignUp() {
        AppHost.signIn()
        val userId = SharedPrefsManager.getInstance().getLong(PrefKey.USER_ID)
        // The second sign-in reuses the stored session, so the user id is reported twice but the
        // sign-up event only once.
        AppHost.signIn()
        assertEquals(listOf("custom user id $userId", "custom user id $userId"), singular().filter { it.startsWith("custom user id") })
        assertEquals(1, singular().count { it == "event signup" })
    }
}
