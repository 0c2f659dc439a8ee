/*
 * Turns an item-to-content-type function into a lookup by item index.
 */
package buzz.flicka.tv.ui.detail

class ItemContentTypeAt<T, R>(
    private val contentType: (T) -> R,
    private val items: List<T>
) : (Int) -> R {
    override fun invoke(index: Int) = contentType(items[index])
}
