/*
 * Passes error and warning messages to Timber under the caller's tag; the error's throwable may be
 * left out.
 */
package com.tornelia.icedroidplus.core.global.utility

import timber.log.Timber

/**
 * The app's log, by tag.
 */
object IceLogger {
    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable? = null) = Timber.tag(tag).e(throwable, message)

    @JvmStatic
    fun w(tag: String, message: String) = Timber.tag(tag).w(message)
}
