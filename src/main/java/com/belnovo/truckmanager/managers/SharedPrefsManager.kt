/*
 * Wraps one private SharedPreferences file behind a process-wide instance, with typed get and put
 * methods keyed by PrefKey's key string. init must run first, or getInstance throws
 * IllegalStateException. Every write goes through the KTX edit block, which applies the change
 * asynchronously. Later reads in this process see the new value at once, and the disk write
 * finishes in the background.
 */
package com.belnovo.truckmanager.managers

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.belnovo.truckmanager.enums.PrefKey

class SharedPrefsManager private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "FlutterSharedPreferences"

        @Volatile
        private var instance: SharedPrefsManager? = null

        fun init(context: Context) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // Keeps the application context, so the singleton does not hold on to the
                        // caller's Activity or Service.
                        instance = SharedPrefsManager(context.applicationContext)
                    }
                }
            }
        }

        fun getInstance(): SharedPrefsManager {
            return instance ?: throw IllegalStateException("SharedPrefsManager must be initialized first.")
        }
    }

    // ---------- String ----------
    fun putString(key: PrefKey, value: String) {
        prefs.edit { putString(key.key, value) }
    }

    /**
     * Returns default when the key is absent. A key stored with a different type makes
     * SharedPreferences throw ClassCastException.
     */
    fun getString(key: PrefKey, default: String? = null): String? {
        return prefs.getString(key.key, default)
    }

    // ---------- Boolean ----------
    fun putBoolean(key: PrefKey, value: Boolean) {
        prefs.edit { putBoolean(key.key, value) }
    }

    fun getBoolean(key: PrefKey, default: Boolean = false): Boolean {
        return prefs.getBoolean(key.key, default)
    }

    // ---------- Int ----------
    fun putInt(key: PrefKey, value: Int) {
        prefs.edit { putInt(key.key, value) }
    }

    fun getInt(key: PrefKey, default: Int = 0): Int {
        return prefs.getInt(key.key, default)
    }

    // ---------- Float ----------
    fun putFloat(key: PrefKey, value: Float) {
        prefs.edit { putFloat(key.key, value) }
    }

    fun getFloat(key: PrefKey, default: Float = 0f): Float {
        return prefs.getFloat(key.key, default)
    }

    fun putLong(key: PrefKey, value: Long) {
        prefs.edit { putLong(key.key, value) }
    }

    fun getLong(key: PrefKey, default: Long = 0L): Long {
        return prefs.getLong(key.key, default)
    }

    // ---------- Remove / Clear ----------
    fun remove(key: PrefKey) {
        prefs.edit { remove(key.key) }
    }

    /**
     * Removes every key in the file, including any that are not listed in PrefKey.
     */
    fun clearAll() {
        prefs.edit { clear() }
    }
}
