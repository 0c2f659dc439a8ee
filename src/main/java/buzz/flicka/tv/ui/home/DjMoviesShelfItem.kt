/*
 * Renders the Popular DJ Movies shelf entry from the djMovies list of the home UI state. invoke
 * reads uiState.value so the entry recomposes when the state changes. It remembers a see-all
 * lambda that opens DJ_MOVIES and passes the list, card sizes, padding and callbacks to
 * ShelfSection. The title, the list field and the see-all destination are what set this entry
 * apart from the other ShelfSection entries.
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

internal class DjMoviesShelfItem(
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
    // With changed = 16 the masked value equals 16, and if the composer is skipping the whole body
    // is bypassed.
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(659702086, changed, -1, "buzz.flicka.tv.ui.home.TVHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TVHomeScreen.kt:164)")
    }
    // The list is read through State, so a state change recomposes this entry.
    val djMovies = uiState.value.djMovies
    // Keep the see-all callback across recompositions while onNavigate is unchanged
    composer.startReplaceGroup(-315884458)
    val navigateChanged = composer.changed(onNavigate)
    var onSeeAll = composer.rememberedValue()
    // A new lambda is built only on first composition or when onNavigate changes. Otherwise the
    // stored instance is reused, so ShelfSection sees the same callback.
    if (navigateChanged || onSeeAll === Composer.Empty) {
      onSeeAll = { onNavigate(TVNavDestination.DJ_MOVIES) }
      composer.updateRememberedValue(onSeeAll)
    }
    // The cast holds because this slot only ever holds a () -> Unit.
    @Suppress("UNCHECKED_CAST")
    val onSeeAllClick = onSeeAll as () -> Unit
    composer.endReplaceGroup()
    ShelfSection("Popular DJ Movies",
        djMovies,
        horizontalSafePadding,
        cardWidth,
        cardHeight,
        onMovieSelected,
        onSeeAllClick)
    // Pairs with the traceEventStart call above; both run only while a trace is in progress.
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
