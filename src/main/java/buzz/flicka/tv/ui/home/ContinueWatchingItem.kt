/*
 * Draws the continue-watching shelf as one item of a lazy list. It reads the list from the shared
 * home UI state and sends a click on a progress entry to the handler it was given.
 */
package buzz.flicka.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

import buzz.flicka.tv.data.model.WatchProgressItem

/**
 * Wrapper class for ContinueWatching item.
 */
class ContinueWatchingItem(
    private val horizontalSafePadding: Dp,
    private val cardWidth: Dp,
    private val handleWatchProgressClick: (WatchProgressItem) -> Unit,
    private val uiState: State<TVHomeUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading uiState.value during composition subscribes this item, so it recomposes when
        // continueWatching changes.
        ContinueWatchingShelf(
            list = uiState.value.continueWatching,
            horizontalPadding = horizontalSafePadding,
            cardWidth = cardWidth,
            onClick = handleWatchProgressClick
        )
    }
}
