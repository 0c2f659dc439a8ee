/*
 * Renders one lazy-list entry, the All Movies & Shows shelf, from the allMovies list of the home
 * UI state. invoke reads uiState.value each time its body runs, so a new TVHomeUiState recomposes
 * the entry. It remembers a see-all lambda that navigates to BROWSE and passes the list, card
 * sizes, padding and both callbacks to ShelfSection. startReplaceGroup must be matched by
 * endReplaceGroup, and traceEventStart by traceEventEnd.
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

internal class AllMoviesShelfItem(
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
    // The body is skipped when bit 0 of changed is clear, bit 4 is set and the composer allows
    // skipping. For example, changed = 16 gives 16 and 17 = 16, so it skips, while changed = 17
    // gives 17 and the body runs.
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(685847880, changed, -1, "buzz.flicka.tv.ui.home.TVHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TVHomeScreen.kt:194)")
    }
    // Reading value during composition subscribes this entry to uiState. The scope parameter is
    // never read.
    val allMovies = uiState.value.allMovies
    // Keep the see-all callback across recompositions while onNavigate is unchanged
    composer.startReplaceGroup(-315841133)
    val navigateChanged = composer.changed(onNavigate)
    var onSeeAll = composer.rememberedValue()
    // Composer.Empty means nothing is stored in this slot yet, which is the case on first
    // composition. A changed onNavigate also forces a new lambda, so the stored one never calls an
    // old callback.
    if (navigateChanged || onSeeAll === Composer.Empty) {
      onSeeAll = { onNavigate(TVNavDestination.BROWSE) }
      composer.updateRememberedValue(onSeeAll)
    }
    // The cast holds because only a () -> Unit is ever written to this slot.
    @Suppress("UNCHECKED_CAST")
    val onSeeAllClick = onSeeAll as () -> Unit
    composer.endReplaceGroup()
    ShelfSection("All Movies & Shows",
        allMovies,
        horizontalSafePadding,
        cardWidth,
        cardHeight,
        onMovieSelected,
        onSeeAllClick)
    // Closes the trace event opened at the top of invoke.
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
