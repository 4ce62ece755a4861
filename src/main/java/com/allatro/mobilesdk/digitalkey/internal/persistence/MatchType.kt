package com.allatro.mobilesdk.digitalkey.internal.persistence

/**
 * The two checks of a captured ID: the guest's last name and the selfie against the document.
 */
enum class MatchType {
    LAST_NAME,
    SELFIE
}
