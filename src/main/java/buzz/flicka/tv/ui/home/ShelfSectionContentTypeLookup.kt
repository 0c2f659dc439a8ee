package buzz.flicka.tv.ui.home

import buzz.flicka.tv.data.model.MovieItem

/** Maps an index to the item content type for the ShelfSection LazyRow */
class ShelfSectionContentTypeLookup(val contentType: (MovieItem) -> Any?, val items: List<MovieItem>) : (Int) -> Any? {
    /**
     * Reads items at call time; index must be below items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
