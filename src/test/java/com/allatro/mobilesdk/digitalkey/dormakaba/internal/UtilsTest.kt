/*
 * Checks that dataToByteString turns null into an empty string and each byte into two upper-case
 * hex digits, so -1 is FF.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsTest {

    @Test
    fun dataToByteStringGivesTwoUpperCaseHexDigitsPerByte() {
        assertEquals("", Utils.dataToByteString(null))
        assertEquals("00FF0AB1", Utils.dataToByteString(byteArrayOf(0, -1, 10, 0xB1.toByte())))
    }
}
