/*
 * Renders the Translated DJ Series shelf entry from the djSeries list of the home UI state. invoke
 * reads uiState.value on each run, so the entry follows state changes. It remembers a see-all
 * lambda aimed at DJ_SERIES, then calls ShelfSection with the title, the list, the sizes, the
 * padding and both callbacks. The replace group wraps only the remembered lambda, so its slot is
 * looked up on every pass.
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

internal class DjSeriesShelfItem(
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
    // The body is skipped when changed has bit 4 set and bit 0 clear, for example 16, and the
    // composer allows skipping.
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-1474708665, changed, -1, "buzz.flicka.tv.ui.home.TVHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TVHomeScreen.kt:179)")
    }
    // Reading the State value here makes this entry recompose when uiState changes.
    val djSeries = uiState.value.djSeries
    // Keep the see-all callback across recompositions while onNavigate is unchanged
    composer.startReplaceGroup(-315862922)
    val navigateChanged = composer.changed(onNavigate)
    var onSeeAll = composer.rememberedValue()
    // Empty marks an unfilled slot on first composition. A changed onNavigate also rebuilds the
    // lambda so the new callback is used.
    if (navigateChanged || onSeeAll === Composer.Empty) {
      onSeeAll = { onNavigate(TVNavDestination.DJ_SERIES) }
      composer.updateRememberedValue(onSeeAll)
    }
    // The cast holds because only a () -> Unit is stored in this slot.
    @Suppress("UNCHECKED_CAST")
    val onSeeAllClick = onSeeAll as () -> Unit
    composer.endReplaceGroup()
    ShelfSection("Translated DJ Series",
        djSeries,
        horizontalSafePadding,
        cardWidth,
        cardHeight,
        onMovieSelected,
        onSeeAllClick)
    // Ends the trace section started before the body ran.
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
