package com.allatro.mobilesdk.digitalkey.dormakaba.internal.utils

/**
 * Reads a dormakaba lock's answer to the open message: a status byte, 0 when access was granted,
 * else the lock's error code (an empty answer counts as error 255).
 */
internal class BLEDataHandler(private val data: ByteArray) {
    val errorCode: Int
        get() = if (data.isEmpty()) NO_ANSWER else data[0].toInt() and 0xFF

    fun isAccessGranted(): Boolean = errorCode == ACCESS_GRANTED

    companion object {
        private const val ACCESS_GRANTED = 0
        private const val NO_ANSWER = 255
    }
}
