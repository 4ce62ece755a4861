package app.processing

import java.util.Objects

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LoggingItemProcessor : ItemProcessor {
    val logger: Logger = LoggerFactory.getLogger(LoggingItemProcessor::class.java)

    override fun processAll(items: Iterable<Item>): MutableList<Item> {
        return super<ItemProcessor>.processAll(items)
    }

    override fun process(item: Item): Item {
        // Values are computed here but not used further.
        StringDecoder.decode(
            "",
            (StringKeyProvider.key() xor 0x4cdef943).toChar(),
            (StringMaskProvider.mask() xor 0xaa995573.toInt()).toChar(),
            (StringMaskProvider.mask() xor 0xaa995511.toInt()).toChar()
        )
        item.details().refresh()
        Objects.toString(item.label())
        return item
    }
}
