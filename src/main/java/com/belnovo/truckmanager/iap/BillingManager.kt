/*
 * Sells one-time in-app products through Google Play Billing, using a SKU list fetched from the
 * app's shop endpoint. init builds the billing client and loads the SKUs, and it connects only
 * when some exist. A successful connection queries product details, which fills the SKU-to-details
 * map and a price list for display. launchPurchaseFlow looks products up in that map and shows the
 * loader. The shared purchases-updated listener acknowledges new purchases, reports them to the
 * registered PurchaseListener and marketing, and stops the loader on the other outcomes.
 * acknowledgePurchase consumes a purchase by token, and checkUnconsumedPurchases replays owned
 * purchases to the listener.
 */
package com.belnovo.truckmanager.iap

import android.content.Context
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.belnovo.truckmanager.R
import com.belnovo.truckmanager.helpers.Utils
import com.belnovo.truckmanager.loader.LoaderManager
import com.belnovo.truckmanager.managers.HttpManager
import com.belnovo.truckmanager.managers.MarketingManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance holds the billing client, the SKU list and the loaded product details. Every method
 * except setPurchaseListener needs init to have built the client first, because touching an
 * unassigned lateinit property throws.
 */
class BillingManager {
    private lateinit var billingClient: BillingClient
    private var purchaseListener: PurchaseListener? = null
    private var isInitialized: Boolean = false

    /**
     * Becomes true as soon as init assigns the client, even if the SKU fetch then fails. A later
     * init call therefore returns early and never refetches SKUs or reconnects.
     */
    private fun isInitialized(): Boolean {
        return this::billingClient.isInitialized
    }

    /**
     * Always assigned inside init by one of the result branches, so it is an empty list rather
     * than unset when the fetch or the parse fails.
     */
    private lateinit var skuList: List<String>
    /**
     * Each entry has the keys sku, rawPrice, price and currencyCode. The list stays empty until
     * the first successful product-details query.
     */
    var productDetailsJson: List<Map<String, String>> = emptyList()
        private set

    /**
     * launchPurchaseFlow and the marketing purchase event both read this map, so purchases can
     * only start after product details have loaded.
     */
    var productDetailsSkuMap: Map<String, ProductDetails> = emptyMap()
        private set // Maps SKU to ProductDetails

    /**
     * Returns before billing is ready, because the connection and the product query finish later
     * in callbacks. Callers can see empty product data right after this returns.
     */
    suspend fun init(context: AppCompatActivity?): BillingManager {
        if (context == null || isInitialized()) {
            return this
        }

        // Enabling pending one-time purchases means a purchase can arrive in the PENDING state.
        // checkUnconsumedPurchases filters those out.
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()

        val response = HttpManager.getInstance().get(
            Utils.getApiUrl(ContextCompat.getString(context, R.string.shop_skus_endpoint), context),
            context = context
        )

        // Expects a body shaped like {"data":{"skus":["a","b"]}}, which yields ["a","b"]. A
        // missing key, bad JSON or a non-string array element falls back to an empty list.
        response.onSuccess { data ->
            skuList = try {
                val json = JSONObject(data)
                val dataObject: JSONObject = json.getJSONObject("data")
                val skusArray: JSONArray = dataObject.getJSONArray("skus")

                val skus = mutableListOf<String>()

                for (i in 0 until skusArray.length()) {
                    skus.add(skusArray.get(i) as String)
                }

                skus
            } catch (e: Exception) {
                mutableListOf()
            }
        }.onFailure { e ->
            Log.e("BillingManager", "Sku fetch failed: ${e.message}")
            skuList = mutableListOf()
        }

        // With no SKUs the client is built but never connected, so no product details are ever
        // loaded.
        if (skuList.isNotEmpty()) {
            connectToBillingService()
        }

        return this
    }

    fun setPurchaseListener(listener: PurchaseListener) {
        this.purchaseListener = listener
    }

    /**
     * The return inside the loop exits the whole callback. When no listener is set, any purchases
     * after the first one in the batch are skipped.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, purchases: List<Purchase>? ->
            if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    Log.d("BillingManager", "Purchase successful: ${purchase.products.joinToString(", ")}")

                    if (purchaseListener == null) {
                        Log.e("BillingManager", "PurchaseListener is not ready yet")
                        LoaderManager.getInstance().stopLoader()

                        return@PurchasesUpdatedListener
                    }

                    // Only acknowledge if not already done
                    if (!purchase.isAcknowledged) {
                        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()

                        billingClient.acknowledgePurchase(acknowledgeParams) { ackResult ->
                            if (ackResult.responseCode == BillingResponseCode.OK) {
                                Log.d("BillingManager", "Purchase acknowledged: ${purchase.products.joinToString(", ")}")

                                // Notify listener
                                purchaseListener?.onPurchaseSuccess(purchase)

                                // The lookup uses only the first product ID of the purchase. It
                                // passes null when that product's details are not loaded.
                                MarketingManager.getInstance().purchaseEvent(
                                    productDetailsSkuMap[purchase.products.firstOrNull()],
                                    purchase
                                )
                            } else {
                                Log.e("BillingManager", "Failed to acknowledge purchase: ${ackResult.debugMessage}")
                                LoaderManager.getInstance().stopLoader()
                            }
                        }
                    } else {
                        Log.d("BillingManager", "Purchase already acknowledged: ${purchase.products.joinToString(", ")}")
                        LoaderManager.getInstance().stopLoader()
                    }
                }
            } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
                Log.d("BillingManager", "Purchase canceled by user")
                LoaderManager.getInstance().stopLoader()
            } else {
                Log.e("BillingManager", "Purchase failed: ${billingResult.debugMessage}")
                LoaderManager.getInstance().stopLoader()
            }
        }

    // Consumes the purchase with the given token
    public fun acknowledgePurchase(token: String, context: Context?) {
        // Despite the method's name, this consumes the purchase, which also frees a one-time
        // product to be bought again.
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(token)
            .build()

        // A null context skips the consume entirely. Otherwise the context is used only as this
        // gate.
        if (context != null) {
            // Runs in a new IO scope, and the caller is not told the result. The outcome is only
            // logged.
            CoroutineScope(Dispatchers.IO).launch {
                val result = billingClient.consumePurchase(consumeParams)

                if (result.billingResult.responseCode == BillingResponseCode.OK) {
                    Log.d("BillingManager", "Purchase consumed: ${result.purchaseToken}")
                } else {
                    Log.e("BillingManager", "Error consuming purchase: ${result.billingResult.debugMessage}")
                }
            }
        }
    }

    // Passes owned, non-pending purchases to the listener
    public fun checkUnconsumedPurchases() {
        Log.d("BillingManager", "Checking for unconsumed purchases...")
        // Only INAPP purchases are queried, which matches the product type used for every SKU.
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                Log.d("BillingManager", "Query purchases successful: ${purchases.size} purchases found")

                // Keeps every state except PENDING, so already-acknowledged purchases are passed
                // on too. A purchase stays in this query until it is consumed.
                val unconsumedPurchases = purchases.filter {
                    it.purchaseState != Purchase.PurchaseState.PENDING
                }
                unconsumedPurchases.forEach { purchase ->
                    purchaseListener?.onPurchaseSuccess(purchase)
                }
            } else {
                Log.e("BillingManager", "Failed to query purchases: ${billingResult.debugMessage}")
            }
        }
    }

    private fun connectToBillingService() {
        // Product details are requested only after setup returns OK. Any other setup result leaves
        // the details empty without logging.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    queryAvailableProducts()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.e("BillingManager", "Billing service disconnected")
                // Reconnects at once with the same listener, so a successful reconnect queries the
                // products again.
                billingClient.startConnection(this) // Reconnect
            }
        })
    }

    private fun queryAvailableProducts() {
        // Builds one INAPP product entry per fetched SKU. IDs that Play does not return are simply
        // missing from the result.
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            skuList.map { sku ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku) // The product ID from Play Console
                    .setProductType(BillingClient.ProductType.INAPP) // For non-subscription products
                    .build()
            }
        ).build()

        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                val products = mutableListOf<Map<String, String>>()
                val productMap = mutableMapOf<String, ProductDetails>()

                for (productDetails in productDetailsList) {
                    // rawPrice converts micros to units: 1990000 micros becomes "1.99". price is
                    // the formatted string Play supplies.
                    products.add(
                        mapOf(
                            "sku" to productDetails.productId,
                            "rawPrice" to "${productDetails.oneTimePurchaseOfferDetails!!.priceAmountMicros / 1000000.0}",
                            "price" to productDetails.oneTimePurchaseOfferDetails!!.formattedPrice,
                            "currencyCode" to productDetails.oneTimePurchaseOfferDetails!!.priceCurrencyCode
                        )
                    )
                    productMap[productDetails.productId] = productDetails
                }

                // Both collections are replaced whole. A failed query keeps the previous values,
                // which are empty the first time.
                productDetailsJson = products
                productDetailsSkuMap = productMap
                isInitialized = true
            }
        }
    }

    /**
     * A null activity or a SKU without loaded details returns silently, with no loader and no
     * listener call.
     */
    fun launchPurchaseFlow(activity: FragmentActivity?, sku: String) {
        if (activity == null) return

        val productDetails = productDetailsSkuMap[sku]
        if (productDetails == null) {
            Log.e("BillingManager", "Product details not found for SKU: $sku")
            return
        }

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        val result = billingClient.launchBillingFlow(activity, billingFlowParams)

        if (result.responseCode != BillingResponseCode.OK) {
            Log.e("BillingManager", "Launch billing flow failed: ${result.debugMessage}")
        } else {
            // The loader starts only when the flow launches. purchasesUpdatedListener stops it on
            // cancel, failure, an acknowledge error or an already-acknowledged purchase.
            LoaderManager.getInstance().startLoader()
        }
    }
}
