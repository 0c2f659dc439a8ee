/*
 * Draws the hero banner as one item of the home list. It shows the featured movie from the shared
 * UI state, which may be null. Pressing watch selects that movie, and navigation requests go
 * straight to onNavigate.
 */
package buzz.flicka.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.ui.common.TVNavDestination

/** Hero banner item of the home list; playing selects the current featured movie. */
class HeroBannerItem(
    private val heroHeight: Dp,
    private val horizontalSafePadding: Dp,
    private val uiState: State<TVHomeUiState>,
    private val onMovieSelected: (MovieItem) -> Unit,
    private val onNavigate: (TVNavDestination) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val featured = uiState.value.featuredMovie
        // The key is the State holder, not its value, so the lambda stays the same while
        // featuredMovie changes. The movie is looked up when the click happens, and nothing is
        // selected if it is null then.
        val onPlay: () -> Unit = remember(uiState, onMovieSelected) {
            { uiState.value.featuredMovie?.let { onMovieSelected(it) } }
        }
        HeroBannerSection(
            movie = featured,
            height = heroHeight,
            horizontalPadding = horizontalSafePadding,
            onWatch = onPlay,
            onNavigate = onNavigate
        )
    }
}
