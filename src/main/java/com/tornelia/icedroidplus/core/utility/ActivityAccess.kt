package com.tornelia.icedroidplus.core.utility

import timber.log.Timber

/**
 * Where the app reports unexpected errors; no crash-reporting service runs here, so they go to
 * the log.
 */
class ActivityAccess private constructor() {
    fun recordException(throwable: Throwable) = Timber.e(throwable, "Recorded exception")

    companion object {
        private val INSTANCE = ActivityAccess()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
