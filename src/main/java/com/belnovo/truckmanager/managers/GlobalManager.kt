package com.belnovo.truckmanager.managers

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belnovo.truckmanager.MainActivity
import com.belnovo.truckmanager.R
import com.belnovo.truckmanager.helpers.Utils
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds support and legal links, seeded from string resources so each has a usable value before or
 * without the network refresh.
 */
class GlobalManager private constructor(context: AppCompatActivity) {
    private val initDataEndpoint: String = context.getString(R.string.init_data_endpoint)
    var supportEmail: String = context.getString(R.string.support_email)
        private set
    var supportUrl: String = context.getString(R.string.support_url)
        private set
    var discordUrl: String = context.getString(R.string.discord_url)
        private set
    var managerGamingUrl: String = context.getString(R.string.manager_gaming_url)
        private set
    var termsOfUseUrl: String = context.getString(R.string.terms_of_use_url)
        private set
    var privacyPolicyUrl: String = context.getString(R.string.privacy_policy_url)
        private set

    init {
        (context as MainActivity).lifecycleScope.launch {
            val httpManager = HttpManager.getInstance()
            val url = Utils.getApiUrl(initDataEndpoint, context)
            val result = httpManager.get(url, context = context)

            // Any parse failure, such as a missing "data" object or key, is swallowed, so every
            // field keeps whatever value it last had.
            try {
                if (result.isSuccess) {
                    val response = result.getOrNull()
                    val json = JSONObject(response ?: "{}")
                    val data = json.getJSONObject("data")
                    // getString throws on a missing key instead of returning null, so the elvis
                    // fallback never applies; one missing key skips the rest of the block.
                    supportEmail = data.getString("support_email") ?: supportEmail
                    supportUrl = data.getString("support_url") ?: supportUrl
                    discordUrl = data.getString("discord_url") ?: discordUrl
                    managerGamingUrl = data.getString("manager_gaming_url") ?: managerGamingUrl
                    termsOfUseUrl = data.getString("terms_of_use_url") ?: termsOfUseUrl
                    privacyPolicyUrl = data.getString("privacy_policy_url") ?: privacyPolicyUrl

                    // Инициализация языков
                    val languagesArray = data.getJSONArray("languages")
                    // Languages are set only after every link field parsed, so a bad link key also
                    // leaves languages unset.
                    LanguageManager.getInstance().setLanguages(languagesArray)
                }
            } catch (_: Exception) {}
        }
    }

    companion object {
        @Volatile
        private var instance: GlobalManager? = null

        /**
         * Double-checked locking; only the first call's activity is used, later calls do nothing.
         */
        fun init(context: AppCompatActivity) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = GlobalManager(context)
                    }
                }
            }
        }

        fun getInstance(): GlobalManager {
            return instance ?: throw IllegalStateException("GlobalManager must be initialized first.")
        }
    }
}
