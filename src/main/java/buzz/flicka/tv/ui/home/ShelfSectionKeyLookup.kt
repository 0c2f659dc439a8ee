package buzz.flicka.tv.ui.home

import buzz.flicka.tv.data.model.MovieItem

/** Maps an index to the item key for the ShelfSection LazyRow */
class ShelfSectionKeyLookup(val key: (MovieItem) -> Any, val items: List<MovieItem>) : (Int) -> Any {
    /**
     * Keys must be unique in the row; Compose rejects duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
