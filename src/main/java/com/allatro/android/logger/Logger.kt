package com.allatro.android.logger

/**
 * The SDK's logging sink; the app hands in its own implementation.
 */
interface Logger {
    fun debug(message: String)

    fun info(message: String)

    fun error(message: String, throwable: Throwable? = null)
}
