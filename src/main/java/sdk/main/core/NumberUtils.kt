package sdk.main.core

object NumberUtils {
    /** The number, or null when the text is not one. */
    fun parseLong(text: String) = text.toLongOrNull()
}
