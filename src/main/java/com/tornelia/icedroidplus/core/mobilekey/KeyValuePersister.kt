/*
 * Wraps the private SharedPreferences file mobile_key_flow. Getters return the given default for
 * an absent key. Puts and removes use apply(), so later reads see the change at once while the
 * disk write runs in the background.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.content.Context

/**
 * Small values of the key flow, kept in the app's preferences.
 */
class KeyValuePersister(context: Context) {
    private val preferences = context.getSharedPreferences("mobile_key_flow", Context.MODE_PRIVATE)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getInt(key: String, defValue: Int): Int = preferences.getInt(key, defValue)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getBoolean(key: String, defValue: Boolean): Boolean = preferences.getBoolean(key, defValue)

    fun remove(key: String) = preferences.edit().remove(key).apply()
}
