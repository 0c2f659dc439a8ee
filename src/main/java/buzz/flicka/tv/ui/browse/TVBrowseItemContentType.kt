/*
 * Maps a grid index to its item's content type by looking up the item in items.
 */
package buzz.flicka.tv.ui.browse

class TVBrowseItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
