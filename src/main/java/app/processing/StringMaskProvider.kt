package app.processing

/**
 * Provides the mask of the hidden strings (see StringDecoder, which decodes none): a number only.
 */
object StringMaskProvider {
    fun mask(): Int = 0
}
