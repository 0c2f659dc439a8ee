/*
 * Draws one movie card in a shelf row, picked by index from the given list, at the fixed card
 * size. A click on the card reports that movie.
 */
package buzz.flicka.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.ui.common.TVMovieCard

/** Item content for ShelfSection rows; the onClick lambda is remembered per movie. */
class ShelfSectionItemContent(
    private val items: List<MovieItem>,
    private val onMovieClick: (MovieItem) -> Unit,
    private val cardWidth: Dp,
    private val cardHeight: Dp
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val movie = items[index]
        // Keyed on the movie, so a reused slot showing another movie gets a new handler and never
        // reports the earlier one.
        val onClick = remember(onMovieClick, movie) { { onMovieClick(movie) } }
        TVMovieCard(movie = movie, onClick = onClick, width = cardWidth, height = cardHeight)
    }
}
