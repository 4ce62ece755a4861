package app.processing

/**
 * Processes items one at a time; processAll hands each item to process, in order.
 */
interface ItemProcessor {
    fun process(item: Item): Item

    fun processAll(items: Iterable<Item>): MutableList<Item> = items.mapTo(mutableListOf()) { process(it) }
}
