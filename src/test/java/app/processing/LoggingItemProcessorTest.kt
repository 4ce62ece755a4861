/*
 * Checks that processAll returns the items in their order, the one built with null included, each
 * with a positive refreshedAt afterwards.
 */
package app.processing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoggingItemProcessorTest {

    @Test
    fun processAllProcessesEachItemInOrder() {
        val items = listOf(Item("first"), Item(null), Item("third"))

        val processed = LoggingItemProcessor().processAll(items)

        assertEquals(items, processed)
        assertTrue(items.all { it.details().refreshedAt > 0 })
    }
}
