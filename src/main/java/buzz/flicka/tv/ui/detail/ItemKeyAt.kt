/*
 * Turns an item-to-key function into a lookup by item index.
 */
package buzz.flicka.tv.ui.detail

class ItemKeyAt<T, R>(
    private val key: (T) -> R,
    private val items: List<T>
) : (Int) -> R {
    override fun invoke(index: Int) = key(items[index])
}
