/*
 * Outcome of an unlock attempt: succeeded or failed, nothing else.
 */
package com.allatro.mobilesdk.digitalkey

enum class UnlockResult {
    UNLOCK_SUCCESS,
    UNLOCK_FAIL
}
