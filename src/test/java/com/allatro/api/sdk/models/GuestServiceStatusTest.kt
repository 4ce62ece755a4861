/*
 * Pins the wire mapping of GuestServiceStatus: decode takes an enum value as it is or its
 * snake_case name in any letter case, encode gives the lower-case snake_case name, and null, the
 * camelCase constant name and a number all decode to null.
 */
package com.allatro.api.sdk.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GuestServiceStatusTest {

    @Test
    fun decodeTakesTheEnumOrItsWireValueInAnyCase() {
        assertEquals(GuestServiceStatus.makeUpRoom, GuestServiceStatus.decode(GuestServiceStatus.makeUpRoom))
        assertEquals(GuestServiceStatus.doNotDisturb, GuestServiceStatus.decode("DO_NOT_DISTURB"))
        assertEquals(GuestServiceStatus.notSpecified, GuestServiceStatus.decode("not_specified"))
        assertEquals("make_up_room", GuestServiceStatus.encode(GuestServiceStatus.makeUpRoom))
    }

    @Test
    fun decodeGivesNullForAnythingElse() {
        assertNull(GuestServiceStatus.decode(null))
        assertNull(GuestServiceStatus.decode("doNotDisturb"))
        assertNull(GuestServiceStatus.decode(1))
    }
}
