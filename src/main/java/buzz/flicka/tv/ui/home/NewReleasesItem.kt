/*
 * Draws the "New Releases" shelf as one item of the home list from the shared UI state. Card
 * clicks go to onMovieSelected, and "see all" always asks onNavigate for the browse destination.
 */
package buzz.flicka.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.ui.common.TVNavDestination

/** New releases shelf item of the home list; "see all" navigates to browse. */
class NewReleasesItem(
    private val horizontalSafePadding: Dp,
    private val cardWidth: Dp,
    private val cardHeight: Dp,
    private val onMovieSelected: (MovieItem) -> Unit,
    private val onNavigate: (TVNavDestination) -> Unit,
    private val uiState: State<TVHomeUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading the state value here means this item recomposes whenever newReleases is
        // replaced.
        val newReleases = uiState.value.newReleases
        // Keyed only on onNavigate, because the destination is fixed and nothing else is captured.
        val onSeeAll: () -> Unit = remember(onNavigate) { { onNavigate(TVNavDestination.BROWSE) } }
        ShelfSection(
            title = "New Releases",
            list = newReleases,
            horizontalPadding = horizontalSafePadding,
            itemWidth = cardWidth,
            itemHeight = cardHeight,
            onItemClick = onMovieSelected,
            onSeeAll = onSeeAll
        )
    }
}
