/*
 * Renders the lazy-list entry for the DJ commentators shelf. invoke takes the DJ items from the
 * repository and remembers a click handler that goes to DJ_MOVIES whichever DJ is chosen. It hands
 * the items, the padding and the handler to DJCommentatorsShelf. No card sizes are taken here,
 * unlike the movie shelves.
 */
package buzz.flicka.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp
import buzz.flicka.tv.data.catalogue.CatalogueRepository
import buzz.flicka.tv.data.model.DJItem
import buzz.flicka.tv.ui.common.TVNavDestination

/**
 * Shows the DJ shelf. The list comes from CatalogueRepository.getDJS(), not uiState, so home state
 * changes never reach it.
 */
internal class DjCommentatorsShelfItem(
    private val horizontalSafePadding: Dp,
    private val onNavigate: (TVNavDestination) -> Unit,
)  {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // changed = 16 with a skipping composer jumps to the group end; any value with bit 0 set runs
    // the body.
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(815436969, changed, -1, "buzz.flicka.tv.ui.home.TVHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TVHomeScreen.kt:154)")
    }
    // The repository is called on each run of the body; a skipped pass does not call it.
    val djs = CatalogueRepository.getDJS()
    // Keep the DJ click callback across recompositions while onNavigate is unchanged
    composer.startReplaceGroup(-315905066)
    val navigateChanged = composer.changed(onNavigate)
    var onDjClick = composer.rememberedValue()
    // On the first composition the slot is Composer.Empty, so the handler is created then. It is
    // created again only when onNavigate changes.
    if (navigateChanged || onDjClick === Composer.Empty) {
      // The DJItem argument is ignored, so every DJ leads to the same destination.
      onDjClick = { _: DJItem -> onNavigate(TVNavDestination.DJ_MOVIES) }
      composer.updateRememberedValue(onDjClick)
    }
    // The cast holds because only a (DJItem) -> Unit is stored in this slot.
    @Suppress("UNCHECKED_CAST")
    val onDjSelected = onDjClick as (DJItem) -> Unit
    composer.endReplaceGroup()
    DJCommentatorsShelf(djs, horizontalSafePadding, onDjSelected)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
