package buzz.flicka.tv.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class YearFilterChip(
  private val selectedYear: MutableState<String>,
  private val activeFilterDialog: MutableState<TVFilterType?>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // "All Years" counts as no filter and shows the generic "Year" label; any other value is
    // displayed and highlighted.
    TVFilterChipPill(
        if (selectedYear.value == "All Years") "Year" else selectedYear.value,
        selectedYear.value != "All Years",
        { activeFilterDialog.value = TVFilterType.YEAR },
    )
  }
}
