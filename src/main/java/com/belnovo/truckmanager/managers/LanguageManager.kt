/*
 * Chooses the app's language from a list supplied as JSON, the device display locale and a saved
 * selection. setLanguages fills the list, and findClosestLanguageMatch and getSavedLanguage search
 * it, falling back to an English default. setSavedLanguage stores both the chosen suffixIos and
 * the resolved Language as JSON, so the selection can be restored before the list loads. Access
 * goes through one shared instance, which init must create before getInstance is called.
 */
package com.belnovo.truckmanager.managers

import com.belnovo.truckmanager.enums.PrefKey
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class LanguageManager {

    private val languages = mutableListOf<Language>()

    /**
     * Entries are appended to the current list. The source uses snake_case keys such as suffix_ios
     * and language, which are mapped onto Language's fields.
     */
    fun setLanguages(jsonLanguages: JSONArray) {
        val length = jsonLanguages.length()
        for (i in 0 until length) {
            val obj: JSONObject = jsonLanguages.getJSONObject(i)

            languages.add(
                Language(
                    obj.getString("suffix"),
                    obj.getString("suffix_ios"),
                    obj.getString("suffix_2char"),
                    obj.getString("language"),
                    obj.getString("language_eng"),
                    obj.getString("country"),
                )
            )
        }
    }

    fun getDeviceLocale(): Locale {
        return Locale.getDefault(Locale.Category.DISPLAY)
    }

    /**
     * Three keys are tried in order, and the first hit wins. For locale pt-BR, suffix is compared
     * with "pt-BR", then suffixIos with "pt", then suffix2char with the country "br", all ignoring
     * case.
     */
    fun findClosestLanguageMatch(): Language {
        val locale = getDeviceLocale()
        val suffix = locale.toLanguageTag()
        val suffixIos = locale.language
        val suffix2char = locale.country.lowercase()

        var language = languages.find { it.suffix.equals(suffix, ignoreCase = true) }

        if (language != null) {
            return language
        }

        language = languages.find { it.suffixIos.equals(suffixIos, ignoreCase = true) }

        if (language != null) {
            return language
        }

        language = languages.find { it.suffix2char.equals(suffix2char, ignoreCase = true) }

        if (language != null) {
            return language
        }

        return getDefaultLanguage()
    }

    fun getSavedLanguage(): Language {
        val suffix = SharedPrefsManager.getInstance().getString(PrefKey.SELECTED_LANGUAGE)

        if (suffix == null) {
            return findClosestLanguageMatch()
        } else {
            // Before setLanguages has run, the last language saved as JSON is returned when it is
            // the saved selection.
            if (languages.isEmpty()) {
                val languageData =
                    SharedPrefsManager.getInstance().getString(PrefKey.JSON_LANGUAGE_DATA)

                if (languageData != null) {
                    Language.fromJson(languageData).takeIf { it.suffixIos == suffix }?.let { return it }
                }
            }
            // The saved value is matched against suffixIos with exact case, unlike the
            // case-insensitive locale search.
            val language = languages.find { it.suffixIos == suffix }
            if (language == null) {
                return findClosestLanguageMatch()
            } else return language
        }
    }

    fun setSavedLanguage(suffixIos: String) {

        // The selection must be stored first because getSavedLanguage reads it back. If the
        // selection matches no language, the closest locale match is what gets serialized.
        SharedPrefsManager.getInstance().putString(PrefKey.SELECTED_LANGUAGE, suffixIos)
        SharedPrefsManager.getInstance()
            .putString(PrefKey.JSON_LANGUAGE_DATA, getSavedLanguage().toJson())
    }

    fun getDefaultLanguage(): Language {
        if (languages.isEmpty()) {
            return Language("en-GB","en","en", "English", "English", "United Kingdom")
        }
        // Prefers en-GB from the loaded list, otherwise the first entry; the hardcoded English
        // entry covers an empty list.
        return languages.find { it.suffix == "en-GB" } ?: languages[0]
    }

    companion object {
        @Volatile
        private var instance: LanguageManager? = null

        /**
         * Double-checked locking on the volatile field creates at most one instance, even when
         * init runs on several threads.
         */
        fun init() {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = LanguageManager()
                    }
                }
            }
        }

        fun getInstance(): LanguageManager {
            return instance
                ?: throw IllegalStateException("LanguageManager must be initialized first.")
        }
    }

}
