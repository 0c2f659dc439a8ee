/*
 * Draws the DJ filter chip, whose click sets the shared dialog state to the DJ filter type.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class DjFilterChip(
  private val selectedDj: MutableState<String>,
  private val activeFilterDialog: MutableState<TVFilterType?>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // The unfiltered value "All DJs" shows "DJ" as inactive, and any chosen DJ name shows itself
    // as active.
    TVFilterChipPill(
        if (selectedDj.value == "All DJs") "DJ" else selectedDj.value,
        selectedDj.value != "All DJs",
        { activeFilterDialog.value = TVFilterType.DJ },
    )
  }
}
