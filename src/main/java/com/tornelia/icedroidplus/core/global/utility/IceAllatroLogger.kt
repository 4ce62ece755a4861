/*
 * Passes each of the SDK's debug, info and error messages to Timber under the tag "MobileKey",
 * where they appear with the app's own log.
 */
package com.tornelia.icedroidplus.core.global.utility

import com.allatro.android.logger.Logger
import timber.log.Timber

/**
 * The mobile-key SDK's log, written to the app's.
 */
class IceAllatroLogger : Logger {
    override fun debug(message: String) = Timber.tag(TAG).d(message)

    override fun info(message: String) = Timber.tag(TAG).i(message)

    override fun error(message: String, throwable: Throwable?) = Timber.tag(TAG).e(throwable, message)

    private companion object {
        const val TAG = "MobileKey"
    }
}
