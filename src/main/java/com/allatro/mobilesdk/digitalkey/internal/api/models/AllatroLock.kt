/*
 * Immutable lock description, with two flags marking shared-area locks and the location's default
 * lock.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

data class AllatroLock(
    val lockName: String,
    val lockType: AllatroLockType,
    val isCommonArea: Boolean,
    val isDefaultLockAtLocation: Boolean
)
