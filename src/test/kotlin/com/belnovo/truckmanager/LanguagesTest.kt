/*
 * Checks language handling under Robolectric: a language chosen by the page is saved to shared
 * preferences and sent back to the page, the device locale is matched against a language list, and
 * a saved choice can be read before any list is set. Tests that need a fresh LanguageManager call
 * AppHost.dropInstance and then LanguageManager.init. Locale.setDefault runs before each lookup,
 * so matching follows the default locale.
 */
package com.belnovo.truckmanager

import com.belnovo.truckmanager.enums.PrefKey
import com.belnovo.truckmanager.helpers.ErrorHelper
import com.belnovo.truckmanager.helpers.ErrorType
import com.belnovo.truckmanager.managers.LanguageManager
import com.belnovo.truckmanager.managers.SharedPrefsManager
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguagesTest {
    @Test
    fun appLanguageIsSavedSentToThePageAndUsedByPopups() {
        val activity = AppHost.signIn()
        AppHost.send(activity, """{"method":"setAppLanguage","params":{"language":"pt"}}""")
        assertEquals("pt", SharedPrefsManager.getInstance().getString(PrefKey.SELECTED_LANGUAGE))
        // The saved language data is a JSON object: choosing "pt" stores the whole entry, whose
        // suffix is "pt-BR".
        assertEquals("pt-BR", JSONObject(SharedPrefsManager.getInstance().getString(PrefKey.JSON_LANGUAGE_DATA)!!).getString("suffix"))
        AppHost.send(activity, """{"method":"setGameLanguage"}""")
        assertEquals("typeof window.nativefn?.setGameLanguage === 'function' && window.nativefn.setGameLanguage(\"pt-BR\");",
            AppHost.scripts.last())
        // The UK locale is set first, so only the popup call can switch the default to pt-BR.
        Locale.setDefault(Locale.UK)
        ErrorHelper.showErrorPopup(activity, ErrorType.SERVER_DOWN)
        assertEquals(Locale("pt", "BR"), Locale.getDefault())
    }

    /**
     * Builds one list entry; for "en-GB", suffix_ios is "en" and suffix_2char is "gb", and the
     * name fields just repeat the suffix.
     */
    private fun language(suffix: String) = JSONObject().put("suffix", suffix).put("suffix_ios", suffix.substringBefore("-"))
        .put("suffix_2char", suffix.substringAfter("-").lowercase()).put("language", suffix).put("language_eng", suffix)
        .put("country", suffix)

    @Test
    fun deviceLocaleIsMatchedByTagThenLanguageThenCountry() {
        AppHost.dropInstance("managers.LanguageManager")
        LanguageManager.init()
        val languages = LanguageManager.getInstance()
        fun match(device: Locale): String {
            Locale.setDefault(device)
            return languages.findClosestLanguageMatch().suffix
        }
        // Before setLanguages is called, a pt-BR device still gets en-GB, so a fresh instance
        // falls back to en-GB.
        assertEquals("en-GB", match(Locale("pt", "BR")))
        languages.setLanguages(JSONArray(listOf("de-DE", "pt-BR", "en-GB", "sr-RS").map { language(it) }))
        assertEquals("pt-BR", match(Locale("pt", "BR")))
        // pt-PT has no exact tag in the list, so it matches by language to pt-BR; next, hu-RS
        // matches no language and falls to country RS, and ja-JP matches nothing and gets en-GB.
        assertEquals("pt-BR", match(Locale("pt", "PT")))
        assertEquals("sr-RS", match(Locale("hu", "RS")))
        assertEquals("en-GB", match(Locale("ja", "JP")))
    }

    @Test
    fun savedLanguageIsReadBeforeTheListArrives() {
        AppHost.signIn()
        LanguageManager.getInstance().setSavedLanguage("sr")
        val saved = SharedPrefsManager.getInstance().getString(PrefKey.JSON_LANGUAGE_DATA)
        // Dropping the instance after saving makes the new instance read the language back from
        // preferences, not from memory.
        AppHost.dropInstance("managers.LanguageManager")
        LanguageManager.init()
        assertEquals("sr-RS", LanguageManager.getInstance().getSavedLanguage().suffix)
        assertEquals(saved, LanguageManager.getInstance().getSavedLanguage().toJson())
        // With the unknown code "xx" saved and not in the new list, getSavedLanguage falls back to
        // matching the Japanese locale, which ends at en-GB.
        SharedPrefsManager.getInstance().putString(PrefKey.SELECTED_LANGUAGE, "xx")
        LanguageManager.getInstance().setLanguages(JSONArray(listOf(language("de-DE"), language("en-GB"))))
        Locale.setDefault(Locale.JAPAN)
        assertEquals("en-GB", LanguageManager.getInstance().getSavedLanguage().suffix)
    }
}
