/*
 * Shows the selected sort as a pill label, highlighted unless it is the default "Top Results", and
 * on click sets the shared dialog state so the sort picker opens.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.SortFilterChip(
    selectedSort: MutableState<String>,
    activeFilterDialog: MutableState<TVFilterType?>
) {
    val label = if (selectedSort.value == "Top Results") "Sort" else "Sort: ${selectedSort.value}"
    TVFilterChipPill(
        label = label,
        isActive = selectedSort.value != "Top Results",
        onClick = { activeFilterDialog.value = TVFilterType.SORT }
    )
}
