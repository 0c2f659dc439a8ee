/*
 * Renders one lazy grid cell as a fixed-size movie card for the item at the given index, passing
 * that item to onMovieSelected on click.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.ui.common.TVMovieCard

class TVBrowseMovieCell(
    private val items: List<MovieItem>,
    private val onMovieSelected: (MovieItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid must be sized from this same list.
        val item = items[index]
        TVMovieCard(
            movie = item,
            onClick = { onMovieSelected(item) },
            width = 155.dp,
            height = 230.dp,
        )
    }
}
