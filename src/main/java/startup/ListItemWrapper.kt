package startup

/**
 * Wraps strings with <li> tags for HTML rendering.
 */
class ListItemWrapper : (String) -> String {
    override fun invoke(text: String): String {
        // Text is inserted unescaped; empty input gives "<li></li>".
        return "<li>$text</li>"
    }

    companion object {
        @JvmField
        val instance: ListItemWrapper = ListItemWrapper()
    }
}
