package com.allatro.mobilesdk.digitalkey.internal

/**
 * The lock vendors a key can be created for.
 */
enum class AllatroLockType {
    ASSA_ABLOY,
    DORMAKABA,
    SALTO,
    HAFELE,
    MIWA,
    ONITY,
    OPEN_KEY
}
