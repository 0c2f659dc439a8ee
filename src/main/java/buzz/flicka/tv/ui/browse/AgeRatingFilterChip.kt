/*
 * Draws the age rating filter chip, whose click sets the shared dialog state to the age rating
 * filter type.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class AgeRatingFilterChip(
  private val selectedAgeRating: MutableState<String>,
  private val activeFilterDialog: MutableState<TVFilterType?>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // The sentinel "All Ratings" shows the label "Rating" and marks the chip inactive, while a
    // value such as "PG" shows "PG" and marks it active.
    TVFilterChipPill(
        if (selectedAgeRating.value == "All Ratings") "Rating" else selectedAgeRating.value,
        selectedAgeRating.value != "All Ratings",
        { activeFilterDialog.value = TVFilterType.AGE_RATING },
    )
  }
}
