/*
 * Shared helpers for parsing key timestamps and formatting bytes for logs.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import org.threeten.bp.format.DateTimeFormatter

class Utils {
    companion object {
        /**
         * Has no zone and no fractional seconds.
         */
        val KEY_DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /**
         * Emits two uppercase hex digits per byte, e.g. [0x0A, -1] gives "0AFF".
         */
        fun dataToByteString(data: ByteArray?): String {
            if (data == null) {
                return ""
            }
            val sb = StringBuilder()
            for (byte in data) {
                sb.append(String.format("%02X", byte))
            }
            return sb.toString()
        }
    }
}
