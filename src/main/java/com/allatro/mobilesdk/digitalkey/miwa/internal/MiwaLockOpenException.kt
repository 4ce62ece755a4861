package com.allatro.mobilesdk.digitalkey.miwa.internal

/**
 * A MIWA opening attempt that failed with the vendor's error code; it is tried again.
 */
class MiwaLockOpenException(val errorCode: Int) : Exception("MIWA lock opening failed with code $errorCode")
