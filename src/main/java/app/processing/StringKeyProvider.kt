package app.processing

/**
 * Provides the key of the hidden strings (see StringDecoder, which decodes none): a number only.
 */
object StringKeyProvider {
    fun key(): Int = 0
}
