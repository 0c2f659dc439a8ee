/*
 * Draws a "Reset Filters" pill. A click writes a default value back into each of the seven shared
 * filter states. Chips that read those states then recompose with their unfiltered labels. The
 * pill has no active state of its own, so it always looks the same.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.tv.ui.theme.flickaRed

private class ResetFiltersChip(
  private val selectedSort: MutableState<String>,
  private val selectedCategory: MutableState<String>,
  private val selectedGenre: MutableState<String>,
  private val selectedDj: MutableState<String>,
  private val selectedLanguage: MutableState<String>,
  private val selectedYear: MutableState<String>,
  private val selectedAgeRating: MutableState<String>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    val shape = RoundedCornerShape(20.dp)
    val bgColor = Color(0xFF2A151B)
    val borderColor = BorderStroke(1.dp, flickaRed)
    Surface(
        modifier =
            Modifier.clickable {
              // Sort goes back to "Top Results" rather than to an "All" sentinel. The genre, DJ,
              // language, year and rating values must exactly match the strings their chips
              // compare against, such as "All Genres", or those chips would stay active.
              selectedSort.value = "Top Results"
              selectedCategory.value = "All Types"
              selectedGenre.value = "All Genres"
              selectedDj.value = "All DJs"
              selectedLanguage.value = "All Languages"
              selectedYear.value = "All Years"
              selectedAgeRating.value = "All Ratings"
            },
        shape = shape,
        color = bgColor,
        border = borderColor,
    ) {
      // The label is fixed, unlike the filter chips, whose text follows their selected value.
      Text(
          text = "Reset Filters",
          color = Color(0xFFFF5E99),
          fontSize = 12.sp,
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
      )
    }
  }
}
