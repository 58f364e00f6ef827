package com.belnovo.truckmanager.enums

/**
 * Methods that the page can ask for through callHandler; the page sends them by these exact
 * names.
 */
@Suppress("EnumEntryName")
enum class JsMethod {
    /**
     * Renaming an entry changes the name the page has to send.
     */
    checkMethod,
    startLogin,
    showConsent,
    continueToGame,
    buyProduct,
    beginPurchaseListening,
    checkPendingPurchases,
    acknowledgePurchase,
    logout,
    initNotifications,
    showLocalNotification,
    watchAd,
    setGameLanguage,
    setAppLanguage,
    inputFocus,
    requestAppReview,
}
