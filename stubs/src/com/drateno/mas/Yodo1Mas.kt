// Stand-in for the Drateno MAS ad SDK (not served by the registry): the members that the app
// calls. No ad network is reached; ads load only once the SDK has an app key.
package com.drateno.mas

import android.app.Activity

class Yodo1Mas private constructor() {
    var appKey: String? = null
        private set

    fun init(activity: Activity, appKey: String) {
        if (appKey.isNotEmpty()) this.appKey = appKey
    }

    companion object {
        private val instance = Yodo1Mas()

        @JvmStatic
        fun getInstance() = instance
    }
}
