/*
 * One result per lock opening emitted while scanning for a reservation.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

enum class OpeningResult {
    SUCCESS,
    FAILURE
}
