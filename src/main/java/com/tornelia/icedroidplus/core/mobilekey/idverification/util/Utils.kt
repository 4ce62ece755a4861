/*
 * Top-level helpers for the ID verification flow. One shows an error fragment by replacing the
 * container and adding the change to the back stack. Two read and write typed values in a private
 * shared preferences file named TEMP_SETTINGS. One fetches description text and turns escaped \n
 * sequences into real line breaks. saveSetting and getSetting share that file, so a value must be
 * read back with a default of the type it was saved as.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.util

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.tornelia.icedroidplus.core.mobilekey.idverification.fragments.IdVerificationErrorFragment
import com.tornelia.icedroidplus.core.utility.IceDescriptions

/**
 * Shows an [IdVerificationErrorFragment] in the given [FragmentManager]
 * @param containerViewId the id used when showing fragment
 * @param tag a tag for the fragment transaction
 * @param callback callback handed to the error fragment
 */
fun showError(fragmentManager: FragmentManager, containerViewId: Int, tag: String, title: String, message: String, callback: () -> Unit) {
    val fragment = IdVerificationErrorFragment.newInstance(title, message, callback)
    // addToBackStack(null) lets the back button pop the error screen and bring back the fragment
    // it replaced.
    fragmentManager.beginTransaction()
        .replace(containerViewId, fragment, tag)
        .addToBackStack(null)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .commit()
}

fun saveSetting(context: Context, key: String, value: Any) {
    val sharedPref = context.getSharedPreferences("TEMP_SETTINGS", Context.MODE_PRIVATE)
    with(sharedPref.edit()) {
        // Types without a dedicated setter, such as Double, are stored as their toString() text,
        // so they come back only as strings.
        when (value) {
            is Boolean -> putBoolean(key, value)
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Float -> putFloat(key, value)
            is Long -> putLong(key, value)
            else -> putString(key, value.toString())
        }
        // commit() writes synchronously and blocks the calling thread until the write finishes.
        commit()
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> getSetting(context: Context, key: String, defaultValue: T): T {
    val sharedPref = context.getSharedPreferences("TEMP_SETTINGS", Context.MODE_PRIVATE)
    // The branch follows the runtime type of defaultValue. A null default falls to else, where
    // toString() gives "null", so the result is the stored string or "null".
    return when (defaultValue) {
        is Boolean -> sharedPref.getBoolean(key, defaultValue) as T
        is String -> sharedPref.getString(key, defaultValue) as T
        is Int -> sharedPref.getInt(key, defaultValue) as T
        is Float -> sharedPref.getFloat(key, defaultValue) as T
        is Long -> sharedPref.getLong(key, defaultValue) as T
        else -> sharedPref.getString(key, defaultValue.toString()) as T
    }
}

/**
 * context defaults to null, so callers may pass only node; each escaped "\\n" pair in the text
 * becomes a newline.
 */
fun getIceDescription(context: Context? = null, node: String): String = IceDescriptions.get(context, "idVerification", node).replace("\\n", "\n")
