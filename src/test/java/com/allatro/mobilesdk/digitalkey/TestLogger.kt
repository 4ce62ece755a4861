/*
 * Appends each debug, info and error message to lines in call order, dropping any throwable, so
 * tests can search what the SDK logged.
 */
package com.allatro.mobilesdk.digitalkey

import com.allatro.android.logger.Logger

/**
 * Keeps what the SDK logs, for tests.
 */
class TestLogger : Logger {
    val lines = mutableListOf<String>()

    override fun debug(message: String) {
        lines += message
    }

    override fun info(message: String) {
        lines += message
    }

    override fun error(message: String, throwable: Throwable?) {
        lines += message
    }
}
