package buzz.flicka.tv.ui.home

import buzz.flicka.tv.data.model.MovieItem

/**
 * Default content type for ShelfSection items: always null.
 */
object ShelfSectionNoContentType : ((MovieItem) -> Any?) {
    /**
     * Null declares no distinct content type for any item.
     */
    override fun invoke(item: MovieItem): Any? = null
}
