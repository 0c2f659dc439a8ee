/*
 * Shows the selected category as a pill label, highlighted unless it is "All Types", and on click
 * sets the shared dialog state so the category picker opens.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.CategoryFilterChip(
    selectedCategory: MutableState<String>,
    activeFilterDialog: MutableState<TVFilterType?>
) {
    val label = if (selectedCategory.value == "All Types") "Category" else "Type: ${selectedCategory.value}"
    TVFilterChipPill(
        label = label,
        isActive = selectedCategory.value != "All Types",
        onClick = { activeFilterDialog.value = TVFilterType.CATEGORY }
    )
}
