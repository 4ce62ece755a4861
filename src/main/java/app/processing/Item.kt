package app.processing

/**
 * An item with a label and details that a processor refreshes.
 */
class Item(private val label: String?) {
    private val details = Details()

    fun label(): String? = label

    fun details(): Details = details

    class Details {
        /**
         * When the details were last refreshed (epoch milliseconds), 0 before the first refresh.
         */
        var refreshedAt: Long = 0
            private set

        fun refresh() {
            refreshedAt = System.currentTimeMillis()
        }
    }
}
