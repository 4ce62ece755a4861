package app.processing

/**
 * Stands where the code hides its own strings from a reader. No working decoder is written here
 * and no plain text put in place of the hidden ones: decode hands back what it is given.
 */
object StringDecoder {
    @Suppress("UNUSED_PARAMETER")
    fun decode(encoded: String, key: Char, mask: Char, salt: Char): String = encoded
}
