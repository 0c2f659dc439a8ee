/*
 * Draws the genre filter chip, whose click sets the shared dialog state so that the genre filter
 * becomes the active one.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class GenreFilterChip(
  private val selectedGenre: MutableState<String>,
  private val activeFilterDialog: MutableState<TVFilterType?>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // The sentinel "All Genres" shows "Genre" as inactive, and any other genre shows its own name
    // as active.
    TVFilterChipPill(
        if (selectedGenre.value == "All Genres") "Genre" else selectedGenre.value,
        selectedGenre.value != "All Genres",
        { activeFilterDialog.value = TVFilterType.GENRE },
    )
  }
}
