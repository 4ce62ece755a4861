package com.allatro.mobilesdk.digitalkey.internal.persistence

import android.content.Context
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

/**
 * Remembers, per lock vendor, that its SDK was destroyed (unregistered), so that the next key
 * creation registers it again even if the vendor SDK still reports a registration.
 */
class LockSdkDestroyPersister(context: Context) {
    private val preferences =
        context.getSharedPreferences("allatro_lock_sdk_destroy", Context.MODE_PRIVATE)

    fun isDestroyed(lockType: AllatroLockType): Boolean = preferences.getBoolean(lockType.name, false)

    fun setDestroyed(lockType: AllatroLockType, destroyed: Boolean) {
        preferences.edit().putBoolean(lockType.name, destroyed).apply()
    }
}
