/*
 * Draws the language filter chip, whose click stores the language filter type in the shared
 * active-dialog state.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class LanguageFilterChip(
  private val selectedLanguage: MutableState<String>,
  private val activeFilterDialog: MutableState<TVFilterType?>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // The sentinel "All Languages" shows "Language" as inactive, and any picked language shows its
    // own name as active.
    TVFilterChipPill(
        if (selectedLanguage.value == "All Languages") "Language" else selectedLanguage.value,
        selectedLanguage.value != "All Languages",
        { activeFilterDialog.value = TVFilterType.LANGUAGE },
    )
  }
}
