/*
 * Renders the Trending on Flicka TV shelf entry from the trendingMovies list of the home UI state.
 * invoke reads uiState.value, so a new state recomposes the entry. It keeps one see-all lambda
 * that opens BROWSE, the same destination the All Movies & Shows entry uses. Everything, with the
 * card sizes, padding and selection callback, goes to ShelfSection. The replace group around the
 * remembered lambda must be closed with endReplaceGroup before ShelfSection is called.
 */
package buzz.flicka.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp
import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.ui.common.TVNavDestination

internal class TrendingShelfItem(
    private val horizontalSafePadding: Dp,
    private val cardWidth: Dp,
    private val cardHeight: Dp,
    private val onMovieSelected: (MovieItem) -> Unit,
    private val onNavigate: (TVNavDestination) -> Unit,
    private val uiState: State<TVHomeUiState>,
)  {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skip the body only when bit 0 is clear, bit 4 is set and the composer allows skipping; scope
    // is never read.
    if ((changed and 17) == 16 && composer.skipping) {
      // skipToGroupEnd leaves the previous output of this entry in place and returns before any
      // state is read.
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-1500854459, changed, -1, "buzz.flicka.tv.ui.home.TVHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TVHomeScreen.kt:140)")
    }
    // The list is read through the State holder, so this entry recomposes when the home state
    // changes.
    val trendingMovies = uiState.value.trendingMovies
    // Keep the see-all callback across recompositions while onNavigate is unchanged
    composer.startReplaceGroup(-315917229)
    val navigateChanged = composer.changed(onNavigate)
    var onSeeAll = composer.rememberedValue()
    // The lambda is rebuilt only when the slot is still Empty on first composition or onNavigate
    // has changed. In every other pass the stored instance is reused.
    if (navigateChanged || onSeeAll === Composer.Empty) {
      onSeeAll = { onNavigate(TVNavDestination.BROWSE) }
      composer.updateRememberedValue(onSeeAll)
    }
    // The cast holds because this slot only ever receives a () -> Unit.
    @Suppress("UNCHECKED_CAST")
    val onSeeAllClick = onSeeAll as () -> Unit
    composer.endReplaceGroup()
    ShelfSection("Trending on Flicka TV",
        trendingMovies,
        horizontalSafePadding,
        cardWidth,
        cardHeight,
        onMovieSelected,
        onSeeAllClick)
    // Closes the trace event opened at the start of invoke, and only when tracing is active.
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
