/*
 * Maps an option index to its list key by looking up the option string.
 */
package buzz.flicka.tv.ui.browse

class TVOptionKey(
    private val key: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
