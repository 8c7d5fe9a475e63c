/*
 * Key-value settings store backed by one shared SharedPreferences instance. Construction reuses
 * the app-wide cached store or builds an encrypted one. It then moves any entries from the plain
 * "Sase-Pref" file into that store, clears the file and registers the result with SaseApplication.
 * Reads go through getValueOrDefault, and writes go through putValue, which dispatches on the
 * value's runtime type.
 */
package com.eltator.sase.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.eltator.sase.SaseApplication

class PreferenceStore(private val context: Context) {
    private val logTag = PreferenceStore::class.java.simpleName

    private val prefName = "Sase-Pref"
    private val encryptedPrefName = "Encrypted-Sase-Pref"

    private var preferences: SharedPreferences? = null

    init {
        val sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        // Reused from SaseApplication when already set, so later instances share the first
        // instance's store.
        preferences = createPreferences()
        // Move any values left in the plain preferences into the active store.
        if (sharedPreferences.all.isNotEmpty()) {
            copyAll(sharedPreferences, preferences!!)
            // Clearing after copying means the migration runs only while the plain file still
            // holds entries.
            clearPreferences(sharedPreferences)
        }
        if (preferences == null) {
            preferences = sharedPreferences
            AppLogger.debug(logTag, "Shared Preferences")
        }
        SaseApplication.setAppPreferences(preferences!!)
    }

    private fun getValueOrDefault(key: String, defaultValue: Any?): Any? {
        // Falls back to the default when the key is absent or maps to null.
        return preferences!!.all.get(key).let { it ?: defaultValue }
    }

    private fun createPreferences(): SharedPreferences? {
        var sharedPreferences: SharedPreferences? =
            SaseApplication.getAppPreferences()
        if (sharedPreferences == null) {
            // Keys are encrypted with deterministic AES256-SIV, so a key name always maps to the
            // same stored name and lookups work; values use AES256-GCM.
            val key: MasterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            sharedPreferences = EncryptedSharedPreferences.create(
                context, encryptedPrefName, key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            AppLogger.debug(logTag, "Init Encrypted Shared Preferences")
        }
        return sharedPreferences
    }

    fun clearPreferences(preferences: SharedPreferences): Unit {
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.clear()
        editor.apply()
    }

    fun contains(key: String): Boolean {
        // Throws if the store was never set.
        return preferences?.contains(key)!!
    }

    fun copyAll(preferences: SharedPreferences, dest: SharedPreferences) {
        preferences.all.forEach {
            val key: String = it.key
            val value = it.value
            putValue(dest, key, value)
        }
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        // Throws ClassCastException when the stored type differs, for example getLong on a value
        // written as an Int.
        return getValueOrDefault(key, defaultValue) as Boolean
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return getValueOrDefault(key, defaultValue) as Int
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return getValueOrDefault(key, defaultValue) as Long
    }

    fun getString(key: String, defaultValue: String?): String? {
        return getValueOrDefault(key, defaultValue) as String?
    }

    fun removePreference(preferences: SharedPreferences, key: String) {
        val editor = preferences.edit()
        editor.remove(key)
        editor.apply()
    }

    fun remove(key: String) {
        removePreference(
            preferences!!, key
        )
    }

    fun putValue(preferences: SharedPreferences, key: String, value: Any?) {
        // Each branch commits with apply(), which writes asynchronously. A null value goes through
        // putString(key, null), which removes the key.
        when (value) {
            null -> {
                var editor = preferences.edit()
                editor.putString(key, null)
                editor.apply()
            }
            is String -> {
                var editor = preferences.edit()
                editor.putString(key, value)
                editor.apply()
            }
            is Int -> {
                var editor = preferences.edit()
                editor.putInt(key, value)
                editor.apply()
            }
            is Boolean -> {
                var editor = preferences.edit()
                editor.putBoolean(key, value)
                editor.apply()
            }
            is Float -> {
                var editor = preferences.edit()
                editor.putFloat(key, value)
                editor.apply()
            }
            is Long -> {
                var editor = preferences.edit()
                editor.putLong(key, value)
                editor.apply()
            }
            else -> AppLogger.error(logTag, "Unsupported Type: $value")
        }
    }

    /**
     * The type parameter adds no check; unsupported values only fail at runtime inside putValue.
     */
    fun <T:Any?> put(key: String, value: T) {
        putValue(preferences!!, key, value)
    }
}
