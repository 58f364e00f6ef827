/*
 * Holds the app's support, community and legal links. They start as string resources and are
 * replaced by server values once a background fetch completes. The constructor launches that
 * fetch, copies any present keys from the response's "data" object, and hands its "languages"
 * array to LanguageManager. Readers see the defaults until then, or for good if the fetch fails.
 * HttpManager.init must run first, since its getInstance call sits outside the try block.
 */
package com.belnovo.truckmanager.managers

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belnovo.truckmanager.MainActivity
import com.belnovo.truckmanager.R
import com.belnovo.truckmanager.helpers.Utils
import kotlinx.coroutines.launch
import org.json.JSONObject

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

    /**
     * The context must be a MainActivity for the cast to succeed, and the coroutine is tied to
     * that activity's lifecycle, so it is cancelled if the activity is destroyed first.
     */
    init {
        (context as MainActivity).lifecycleScope.launch {
            val httpManager = HttpManager.getInstance()
            val url = Utils.getApiUrl(initDataEndpoint, context)
            val result = httpManager.get(url, context = context)

            // Any parse failure, such as a missing "data" object, is swallowed, so every field keeps
            // whatever value it last had.
            try {
                if (result.isSuccess) {
                    val response = result.getOrNull()
                    val json = JSONObject(response ?: "{}")
                    val data = json.getJSONObject("data")
                    // optString gives null for a missing key, so that field keeps its value.
                    supportEmail = data.optString("support_email", null) ?: supportEmail
                    supportUrl = data.optString("support_url", null) ?: supportUrl
                    discordUrl = data.optString("discord_url", null) ?: discordUrl
                    managerGamingUrl = data.optString("manager_gaming_url", null) ?: managerGamingUrl
                    termsOfUseUrl = data.optString("terms_of_use_url", null) ?: termsOfUseUrl
                    privacyPolicyUrl = data.optString("privacy_policy_url", null) ?: privacyPolicyUrl

                    // Инициализация языков
                    val languagesArray = data.getJSONArray("languages")
                    LanguageManager.getInstance().setLanguages(languagesArray)
                }
            } catch (_: Exception) {}
        }
    }

    companion object {
        @Volatile
        private var instance: GlobalManager? = null

        /**
         * Only the first call builds the instance and starts the fetch; later calls, even from
         * another activity, do nothing.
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
