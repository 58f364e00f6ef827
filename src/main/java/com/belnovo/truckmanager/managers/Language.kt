/*
 * Holds one language entry under several identifier forms plus display names, and round-trips it
 * through JSON. toJson builds the object with string templates, and fromJson reads the same six
 * camelCase keys back.
 */
package com.belnovo.truckmanager.managers

import org.json.JSONObject

class Language(
    var suffix: String,
    var suffixIos: String,
    var suffix2char: String,
    var name: String,
    var nameEng: String,
    var country: String,
) {
    fun toJson(): String {
        return """
            {
                "suffix": "$suffix",
                "suffixIos": "$suffixIos",
                "suffix2char": "$suffix2char",
                "name": "$name",
                "nameEng": "$nameEng",
                "country": "$country"
            }
        """.trimIndent()
    }

    override fun toString(): String {
        return "Language(suffix='$suffix', suffixIos='$suffixIos', suffix2char='$suffix2char', name='$name', nameEng='$nameEng', country='$country')"
    }

    companion object {
        /**
         * Every key is required; if one is missing, getString throws JSONException.
         */
        fun fromJson(json: String): Language {
            val jsonObject = JSONObject(json)
            return Language(
                jsonObject.getString("suffix"),
                jsonObject.getString("suffixIos"),
                jsonObject.getString("suffix2char"),
                jsonObject.getString("name"),
                jsonObject.getString("nameEng"),
                jsonObject.getString("country"),
            )
        }
    }
}
