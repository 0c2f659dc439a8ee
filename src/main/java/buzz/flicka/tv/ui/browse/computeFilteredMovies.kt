/*
 * Narrows the full content list by each selected filter in turn, then ranks it by search
 * relevance, then applies the chosen sort. A filter is skipped while its selection holds its "All
 * ..." default. Each step builds a new list, so the list held in allContent is not modified.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.runtime.MutableState
import buzz.flicka.tv.data.model.MovieItem

internal fun computeFilteredMovies(
    allContent: MutableState<List<MovieItem>>,
    selectedCategory: MutableState<String>,
    selectedGenre: MutableState<String>,
    selectedDj: MutableState<String>,
    selectedLanguage: MutableState<String>,
    selectedYear: MutableState<String>,
    selectedAgeRating: MutableState<String>,
    searchQuery: MutableState<String>,
    selectedSort: MutableState<String>
): List<MovieItem> {
    var list = allContent.value

    // Category filter
    if (selectedCategory.value != "All Types") {
        // A category name other than these three leaves the list unchanged, and "DJ Dubs" keeps DJ
        // items whether they are movies or series.
        list = when (selectedCategory.value) {
            "Movies" -> list.filter { !it.isSeries }
            "Series" -> list.filter { it.isSeries }
            "DJ Dubs" -> list.filter { it.isDJ }
            else -> list
        }
    }

    // Genre filter
    if (selectedGenre.value != "All Genres") {
        list = list.filter { item -> item.genres.any { it.contains(selectedGenre.value, ignoreCase = true) } }
    }

    // DJ filter
    if (selectedDj.value != "All DJs") {
        // An item with no DJ name never matches a specific DJ.
        list = list.filter { item -> item.djName?.let { it.contains(selectedDj.value, ignoreCase = true) } ?: false }
    }

    // Language filter
    if (selectedLanguage.value != "All Languages") {
        list = list.filter { item -> item.language.contains(selectedLanguage.value, ignoreCase = true) }
    }

    // Year filter
    if (selectedYear.value != "All Years") {
        if (selectedYear.value == "2020 & Earlier") {
            // A year that does not parse as an integer counts as 2024, so it is left out here; for
            // example "2019" passes and "TBA" does not.
            list = list.filter { (it.year.toIntOrNull() ?: 2024) <= 2020 }
        } else {
            list = list.filter { item -> item.year == selectedYear.value }
        }
    }

    // Age Rating filter
    if (selectedAgeRating.value != "All Ratings") {
        list = list.filter { item -> item.ageRating.contains(selectedAgeRating.value, ignoreCase = true) }
    }

    // Search query filter with relevance-based ranking; items scoring 0 are dropped
    if (searchQuery.value.isNotBlank()) {
        val query = searchQuery.value.trim()
        // Matches the query only where a word starts, so "night" hits "The Night Shift" but not
        // "Midnight".
        val wordBounded = Regex("\\b${Regex.escape(query)}", RegexOption.IGNORE_CASE)
        list = list
            .map { item ->
                val score = when {
                    // Only the first title tier that matches counts, and the other fields add on
                    // top of it. For example, a title that starts with the query plus a cast match
                    // scores 80 + 20 = 100.
                    item.title.equals(query, ignoreCase = true) -> 100
                    item.title.startsWith(query, ignoreCase = true) -> 80
                    wordBounded.containsMatchIn(item.title) -> 60
                    item.title.contains(query, ignoreCase = true) -> 40
                    else -> 0
                } + (if (item.djName?.contains(query, ignoreCase = true) == true) 35 else 0) +
                    (if (item.genres.any { it.contains(query, ignoreCase = true) }) 25 else 0) +
                    (if (item.overview.contains(query, ignoreCase = true)) 15 else 0) +
                    (if (item.cast.any { it.contains(query, ignoreCase = true) }) 20 else 0) +
                    (if (item.director?.contains(query, ignoreCase = true) == true) 25 else 0)
                item to score
            }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    // Sorting
    list = when (selectedSort.value) {
        "Newest Releases" -> list.sortedByDescending { it.year }
        "Highest Rated", "Most Popular" -> list.sortedByDescending { it.voteAverage }
        "Title (A-Z)" -> list.sortedBy { it.title.lowercase() }
        else -> list
    }

    // A sort name outside the four handled ones keeps the current order, which after a search is
    // the relevance ranking. The stable sorts also keep that ranking among tied items.
    return list
}
