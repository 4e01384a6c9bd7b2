/*
 * Wraps one private SharedPreferences file. The file is named by customProviderKey when one is
 * given, and otherwise by SETTINGS_KEY_PREFIX followed by appId. Getters return a fixed default
 * for missing keys. Each setter opens its own editor and calls apply(), which updates memory at
 * once and writes to disk in the background.
 */
package com.aldatix.library.Utils

import android.content.Context
import android.content.SharedPreferences
import com.aldatix.library.Utils.SettingsProviderKeys.SETTINGS_KEY_PREFIX

class SettingsProvider(
    context: Context,
    appId: String,
    customProviderKey: String? = null,
) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(customProviderKey ?: (SETTINGS_KEY_PREFIX + appId), Context.MODE_PRIVATE)

    /**
     * Returns 0 when the key has never been stored.
     */
    fun getLong(key: String): Long {
        return sharedPreferences.getLong(key, 0)
    }

    /**
     * Returns -1 by default, so a stored -1 looks the same as a missing key.
     */
    fun getInt(key: String, def: Int = -1): Int {
        return sharedPreferences.getInt(key, def)
    }

    fun getBoolean(key: String, def: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key, def)
    }

    fun getString(key: String, def: String = ""): String? {
        return sharedPreferences.getString(key, def)
    }

    /**
     * Under the SharedPreferences contract, a null value removes the key, so later reads return
     * the default.
     */
    fun putString(key: String, value: String?){
        sharedPreferences.edit().putString(key,value).apply()
    }

    fun putInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * A null value throws NullPointerException at value!!, and nothing is written.
     */
    fun putLong(key: String, value: Long?) {
        sharedPreferences.edit().putLong(key, value!!).apply()
    }
}
