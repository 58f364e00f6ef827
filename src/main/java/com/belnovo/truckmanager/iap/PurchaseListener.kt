package com.belnovo.truckmanager.iap

import com.android.billingclient.api.Purchase

/**
 * Listener interface for handling purchase updates.
 */
interface PurchaseListener {
    /**
     * Called for newly acknowledged purchases and for owned non-pending ones found on query.
     */
    fun onPurchaseSuccess(purchase: Purchase)
}
