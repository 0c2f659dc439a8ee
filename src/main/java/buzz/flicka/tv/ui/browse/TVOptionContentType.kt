/*
 * Maps an option row index to its content type through the option string.
 */
package buzz.flicka.tv.ui.browse

class TVOptionContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
