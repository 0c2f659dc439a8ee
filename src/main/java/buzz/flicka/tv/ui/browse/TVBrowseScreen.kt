/*
 * Builds a TV browse screen that loads the catalogue once, filters and sorts it whenever the
 * search text or a picker choice changes, and shows the result as a grid of focusable posters.
 * TVBrowseScreen owns all the state: the loaded list, the filtered list, a loading flag, and eight
 * saveable strings for the query and the seven pickers. Each chip in the horizontal row sets
 * activeFilterDialog, which opens TVOptionPickerDialog with that picker's options. Choosing an
 * option writes the string back and closes the dialog, and the changed value restarts the filter
 * effect.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import buzz.flicka.tv.data.catalogue.CatalogueRepository
import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.ui.common.TVNavDestination
import buzz.flicka.tv.ui.theme.flickaDark
import buzz.flicka.tv.ui.theme.flickaGold
import buzz.flicka.tv.ui.theme.flickaRed
import buzz.flicka.tv.ui.theme.flickaSubText
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Option strings are compared literally. The first entry of each list is the default held in the
 * matching state below. Every other entry must equal a branch label in the filter when blocks, or
 * choosing it filters nothing. The chosen string is also what gets stored and shown on the chip.
 */
private val SORT_OPTIONS = listOf("Top Results", "Most Popular", "Newest Releases", "Highest Rated", "Title (A-Z)")
private val CATEGORY_OPTIONS = listOf("All Types", "Movies", "Series", "DJ Dubs")
private val GENRE_OPTIONS = listOf("All Genres", "Action", "Comedy", "Drama", "Sci-Fi", "Crime", "Thriller", "Horror", "Adventure", "Fantasy", "Animation", "Romance")
private val DJ_OPTIONS = listOf("All DJs", "DJ Afro", "DJ Smith", "DJ Sky", "DJ Murphy", "DJ Lenah", "DJ Black", "DJ Shinski", "DJ Juan", "DJ Migo")
private val LANGUAGE_OPTIONS = listOf("All Languages", "English", "Swahili", "Hindi", "Telugu", "Tamil", "Others")
/**
 * Year entries are matched as substrings of releaseYear, except the last one, which has its own
 * rule in the filter.
 */
private val YEAR_OPTIONS = listOf("All Years", "2026", "2025", "2024", "2023", "2022", "2021", "2020 & Earlier")
private val AGE_RATING_OPTIONS = listOf("All Ratings", "U", "UA 7+", "U/A 13+", "U/A 16+", "A (18+)")

/**
 * onMovieSelected receives a card's MovieItem when that card is clicked or activated with one of
 * the select keys.
 */
@Composable
fun TVBrowseScreen(
    onMovieSelected: (MovieItem) -> Unit,
    onNavigate: (TVNavDestination) -> Unit
) {
    // The repository is remembered, so recomposition reuses one instance; the first LaunchedEffect
    // fetches its lists only once.
    val repo = remember { CatalogueRepository() }
    // This is the unfiltered source list. It is also a key of the filter effect, so the first
    // filter pass runs as soon as loading assigns it.
    val allMovies = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // Only the grid and the header count read this list, and each finished filter pass replaces it
    // as a whole.
    val filteredMovies = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // Starts true so the spinner shows before the first load. The filter effect sets it true again
    // while it computes.
    val isLoading = remember { mutableStateOf(true) }

    // rememberSaveable keeps the query and the seven picker choices across configuration changes
    // and saved-state restore. The remembered lists above start empty again and are reloaded.
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val selectedSort = rememberSaveable { mutableStateOf("Top Results") }
    val selectedCategory = rememberSaveable { mutableStateOf("All Types") }
    val selectedGenre = rememberSaveable { mutableStateOf("All Genres") }
    val selectedDj = rememberSaveable { mutableStateOf("All DJs") }
    val selectedLanguage = rememberSaveable { mutableStateOf("All Languages") }
    val selectedYear = rememberSaveable { mutableStateOf("All Years") }
    val selectedAgeRating = rememberSaveable { mutableStateOf("All Ratings") }

    // NONE means no dialog is open; any other value selects which picker the dialog at the bottom
    // shows.
    val activeFilterDialog = remember { mutableStateOf<TVFilterType>(TVFilterType.NONE) }
    // Lets the clear button hand focus back to the text field.
    val focusSearch = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on Unit, so it runs once each time the screen enters composition. Movies are fetched
    // before series, and distinctBy keeps the first item for each id. An id present in both lists
    // therefore keeps its movie entry, and the grid's item keys stay unique.
    LaunchedEffect(Unit) {
        val movies = repo.getMovies()
        val series = repo.getSeries()
        val combined = (movies + series).distinctBy { it.id }
        allMovies.value = combined
        isLoading.value = false
    }

    // Any key change cancels the running pass and starts a new one. Each pass first waits 120 ms,
    // so during quick typing every pending pass is cancelled before it filters, and only the last
    // keystroke of a burst does the work.
    LaunchedEffect(
        searchQuery.value,
        selectedSort.value,
        selectedCategory.value,
        selectedGenre.value,
        selectedDj.value,
        selectedLanguage.value,
        selectedYear.value,
        selectedAgeRating.value,
        allMovies.value
    ) {
        // Read once, so the whole pass works on one snapshot of the list.
        val source = allMovies.value
        // There is nothing to filter before loading finishes, so isLoading is left to the load
        // effect. With an empty catalogue, filteredMovies stays empty and the empty state shows.
        if (source.isEmpty()) return@LaunchedEffect
        // Set before the delay, so the spinner replaces the old results for the whole wait and
        // computation.
        isLoading.value = true

        delay(120)

        // Filtering runs off the main thread. Each step narrows the previous result, so all active
        // filters combine as AND, and the sort is applied last.
        val computeResult = withContext(Dispatchers.Default) {
            var results = source

            // A blank query skips search entirely. Otherwise the trimmed, lowercased query must be
            // a substring of the lowercased title, director or category; for example "  act "
            // becomes "act" and matches a category of "Action".
            if (searchQuery.value.isNotBlank()) {
                val q = searchQuery.value.lowercase().trim()
                results = results.filter {
                    it.title.lowercase().contains(q) ||
                        it.director.lowercase().contains(q) ||
                        it.category.lowercase().contains(q)
                }
            }

            // "All Types" has no branch and keeps every item. "Movies" and "Series" accept either
            // a matching itemType or a category equal to the type name, ignoring case.
            when (selectedCategory.value) {
                "Movies" -> results = results.filter { it.itemType.equals("movie", ignoreCase = true) || it.category.equals("Movie", ignoreCase = true) }
                "Series" -> results = results.filter { it.itemType.equals("series", ignoreCase = true) || it.category.equals("Series", ignoreCase = true) }
                "DJ Dubs" -> results = results.filter { isDjDub(it) }
            }

            // Genres are substring matches on category, and some options also accept a second
            // term. Crime also keeps Thriller, Thriller also keeps Horror, Sci-Fi also keeps
            // Science Fiction, and Romance also keeps Drama.
            when (selectedGenre.value) {
                "Action" -> results = results.filter { it.category.contains("Action", ignoreCase = true) }
                "Comedy" -> results = results.filter { it.category.contains("Comedy", ignoreCase = true) }
                "Drama" -> results = results.filter { it.category.contains("Drama", ignoreCase = true) }
                "Sci-Fi" -> results = results.filter { it.category.contains("Sci-Fi", ignoreCase = true) || it.category.contains("Science Fiction", ignoreCase = true) }
                "Crime" -> results = results.filter { it.category.contains("Crime", ignoreCase = true) || it.category.contains("Thriller", ignoreCase = true) }
                "Thriller" -> results = results.filter { it.category.contains("Thriller", ignoreCase = true) || it.category.contains("Horror", ignoreCase = true) }
                "Horror" -> results = results.filter { it.category.contains("Horror", ignoreCase = true) }
                "Adventure" -> results = results.filter { it.category.contains("Adventure", ignoreCase = true) }
                "Fantasy" -> results = results.filter { it.category.contains("Fantasy", ignoreCase = true) }
                "Animation" -> results = results.filter { it.category.contains("Animation", ignoreCase = true) }
                "Romance" -> results = results.filter { it.category.contains("Romance", ignoreCase = true) || it.category.contains("Drama", ignoreCase = true) }
            }

            // Each DJ option passes its bare name and its prefixed name to matchesDJ. A new DJ
            // therefore needs both a list entry above and a branch here.
            when (selectedDj.value) {
                "DJ Afro" -> results = results.filter { matchesDJ(it, "Afro", "DJ Afro") }
                "DJ Smith" -> results = results.filter { matchesDJ(it, "Smith", "DJ Smith") }
                "DJ Sky" -> results = results.filter { matchesDJ(it, "Sky", "DJ Sky") }
                "DJ Murphy" -> results = results.filter { matchesDJ(it, "Murphy", "DJ Murphy") }
                "DJ Lenah" -> results = results.filter { matchesDJ(it, "Lenah", "DJ Lenah") }
                "DJ Black" -> results = results.filter { matchesDJ(it, "Black", "DJ Black") }
                "DJ Shinski" -> results = results.filter { matchesDJ(it, "Shinski", "DJ Shinski") }
                "DJ Juan" -> results = results.filter { matchesDJ(it, "Juan", "DJ Juan") }
                "DJ Migo" -> results = results.filter { matchesDJ(it, "Migo", "DJ Migo") }
            }

            // A language matches through either the language field or the title. English also
            // keeps every item that isDjDub rejects, and Swahili keeps every DJ dub, whatever
            // their language. Others keeps only items that mention none of the five named
            // languages in either field.
            when (selectedLanguage.value) {
                "English" -> results = results.filter { it.language.contains("English", ignoreCase = true) || it.title.contains("English", ignoreCase = true) || !isDjDub(it) }
                "Swahili" -> results = results.filter { it.language.contains("Swahili", ignoreCase = true) || it.title.contains("Swahili", ignoreCase = true) || isDjDub(it) }
                "Hindi" -> results = results.filter { it.language.contains("Hindi", ignoreCase = true) || it.title.contains("Hindi", ignoreCase = true) }
                "Telugu" -> results = results.filter { it.language.contains("Telugu", ignoreCase = true) || it.title.contains("Telugu", ignoreCase = true) }
                "Tamil" -> results = results.filter { it.language.contains("Tamil", ignoreCase = true) || it.title.contains("Tamil", ignoreCase = true) }
                "Others" -> results = results.filter { !(it.language.contains("English", ignoreCase = true) || it.title.contains("English", ignoreCase = true)) && !(it.language.contains("Swahili", ignoreCase = true) || it.title.contains("Swahili", ignoreCase = true)) && !(it.language.contains("Hindi", ignoreCase = true) || it.title.contains("Hindi", ignoreCase = true)) && !(it.language.contains("Telugu", ignoreCase = true) || it.title.contains("Telugu", ignoreCase = true)) && !(it.language.contains("Tamil", ignoreCase = true) || it.title.contains("Tamil", ignoreCase = true)) }
            }

            // Specific years are substring tests, so "2024-05" matches 2024. For "2020 & Earlier",
            // an item is kept when releaseYear lacks "202" or sorts before "2021" as a string. So
            // "2019" lacks it and is kept, "2020" has it but is less than "2021" and is kept, and
            // "2022" fails both and is dropped.
            when (selectedYear.value) {
                "2026" -> results = results.filter { it.releaseYear.contains("2026") }
                "2025" -> results = results.filter { it.releaseYear.contains("2025") }
                "2024" -> results = results.filter { it.releaseYear.contains("2024") }
                "2023" -> results = results.filter { it.releaseYear.contains("2023") }
                "2022" -> results = results.filter { it.releaseYear.contains("2022") }
                "2021" -> results = results.filter { it.releaseYear.contains("2021") }
                "2020 & Earlier" -> results = results.filter { it.releaseYear.contains("202", ignoreCase = false).not() || it.releaseYear < "2021" }
            }

            // "U" needs the exact rating U (or ": U" in the title), so "U/A 13+" does not match
            // it. The plus-suffixed options match by substring, and "A (18+)" also accepts the
            // bare rating A.
            when (selectedAgeRating.value) {
                "U" -> results = results.filter { it.ageRating.equals("U", ignoreCase = true) || it.title.contains(": U", ignoreCase = true) }
                "UA 7+" -> results = results.filter { it.ageRating.contains("7+") || it.title.contains("UA 7+", ignoreCase = true) }
                "U/A 13+" -> results = results.filter { it.ageRating.contains("13+") || it.title.contains("U/A 13+", ignoreCase = true) }
                "U/A 16+" -> results = results.filter { it.ageRating.contains("16+") || it.title.contains("U/A 16+", ignoreCase = true) }
                "A (18+)" -> results = results.filter { it.ageRating.contains("18+") || it.ageRating.equals("A", ignoreCase = true) || it.title.contains("A (18+)", ignoreCase = true) }
            }

            // "Top Results" has no branch and keeps catalogue order, movies before series.
            // releaseYear is compared as a string, so it orders correctly only for year text of
            // the same length. Titles use String comparison, which is case-sensitive, so uppercase
            // initials sort before lowercase ones.
            when (selectedSort.value) {
                "Most Popular" -> results = results.sortedByDescending { it.releaseYear }
                "Newest Releases" -> results = results.sortedByDescending { it.releaseYear }
                "Highest Rated" -> results = results.sortedByDescending { it.rating }
                "Title (A-Z)" -> results = results.sortedBy { it.title }
            }
            results
        }

        // Runs on the caller's context after withContext returns. If the effect is cancelled
        // first, neither line runs and the next pass takes over.
        filteredMovies.value = computeResult
        isLoading.value = false
    }

    // Counts picker choices and a non-default sort but not the search text. So Reset and the
    // "Filtered" badge appear only for picker changes.
    val hasFilters = selectedCategory.value != "All Types" ||
        selectedGenre.value != "All Genres" ||
        selectedDj.value != "All DJs" ||
        selectedLanguage.value != "All Languages" ||
        selectedYear.value != "All Years" ||
        selectedAgeRating.value != "All Ratings" ||
        selectedSort.value != "Top Results"

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(flickaDark)
    ) {
        // Padding scales with the screen but is clamped. 4% of a 960 dp width is 38.4 dp and is
        // kept, while 4% of 1920 dp is 76.8 dp and is cut to 48 dp; a 540 dp height gives 21.6 dp
        // vertically.
        val screenWidth = maxWidth
        val basePadding = screenWidth * 0.04f
        val horizontalPadding = basePadding.coerceIn(24.dp, 48.dp)
        val topPadding = maxHeight * 0.04f
        val verticalPadding = topPadding.coerceIn(16.dp, 36.dp)

        Column(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        // 1. Search Bar (D-Pad focusable field)
        val isSearchFocused = remember { mutableStateOf(false) }
        // Animates between the focused red and the idle grey as the text field's focus flag
        // changes.
        val searchBorderColor by animateColorAsState(
            targetValue = if (isSearchFocused.value) flickaRed else Color(0xFF262638),
            label = "searchBorder"
        )

        // The border width also doubles on focus. clip comes before background, so the fill stays
        // inside the rounded shape.
        Row(modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF14141E))
            .border(
                width = if (isSearchFocused.value) 2.dp else 1.dp,
                color = searchBorderColor,
                shape = RoundedCornerShape(10.dp)
            )
            .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Search",
                modifier = Modifier.size(24.dp),
                tint = if (isSearchFocused.value) flickaRed else flickaSubText
            )
            Spacer(modifier = Modifier.width(12.dp))

            // The weight gives the field the width left over by the icon and the clear button. The
            // placeholder is drawn beneath the field in the same Box, and only while the query is
            // empty.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                if (searchQuery.value.isEmpty()) {
                    Text(
                        text = "Search movies, series, DJs, genres...",
                        color = flickaSubText,
                        fontSize = 15.sp
                    )
                }

                // Each edit writes the query directly, which restarts the filter effect. The
                // Search IME action only hides the keyboard, because filtering is already live.
                // The focus callback drives the border and icon colours.
                BasicTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusSearch)
                        .onFocusChanged { isSearchFocused.value = it.isFocused },
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = {
                            keyboardController?.hide()
                        }
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(flickaRed)
                )
            }

            // The clear button exists only while there is text. Clearing the query removes the
            // button from composition, so focus is requested back on the field rather than lost
            // with the removed button.
            if (searchQuery.value.isNotEmpty()) {
                IconButton(
                    onClick = {
                        searchQuery.value = ""
                        focusSearch.requestFocus()
                    },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Clear",
                        tint = Color.White,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // 2. D-Pad Navigable Filter Chips Horizontal Row
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each chip opens its picker by setting activeFilterDialog. It is highlighted while
            // its picker holds a value other than the default.
            item {
                TVFilterChipPill(
                    label = "Sort: ${selectedSort.value}",
                    isActive = selectedSort.value != "Top Results",
                    onClick = { activeFilterDialog.value = TVFilterType.SORT }
                )
            }
            item {
                TVFilterChipPill(
                    label = "Type: ${selectedCategory.value}",
                    isActive = selectedCategory.value != "All Types",
                    onClick = { activeFilterDialog.value = TVFilterType.CATEGORY }
                )
            }
            item {
                TVFilterChipPill(
                    label = "Genre: ${selectedGenre.value}",
                    isActive = selectedGenre.value != "All Genres",
                    onClick = { activeFilterDialog.value = TVFilterType.GENRE }
                )
            }
            item {
                TVFilterChipPill(
                    label = "DJ: ${selectedDj.value}",
                    isActive = selectedDj.value != "All DJs",
                    onClick = { activeFilterDialog.value = TVFilterType.DJ }
                )
            }
            item {
                TVFilterChipPill(
                    label = "Lang: ${selectedLanguage.value}",
                    isActive = selectedLanguage.value != "All Languages",
                    onClick = { activeFilterDialog.value = TVFilterType.LANGUAGE }
                )
            }
            item {
                TVFilterChipPill(
                    label = "Year: ${selectedYear.value}",
                    isActive = selectedYear.value != "All Years",
                    onClick = { activeFilterDialog.value = TVFilterType.YEAR }
                )
            }
            item {
                TVFilterChipPill(
                    label = "Cert: ${selectedAgeRating.value}",
                    isActive = selectedAgeRating.value != "All Ratings",
                    onClick = { activeFilterDialog.value = TVFilterType.AGE_RATING }
                )
            }

            // Reset appears only when hasFilters is true. It puts every picker and the sort back
            // to its default and leaves the search text unchanged.
            if (hasFilters) {
                item {
                    TVFilterChipPill(
                        label = "Reset",
                        isActive = true,
                        onClick = {
                            selectedCategory.value = "All Types"
                            selectedGenre.value = "All Genres"
                            selectedDj.value = "All DJs"
                            selectedLanguage.value = "All Languages"
                            selectedYear.value = "All Years"
                            selectedAgeRating.value = "All Ratings"
                            selectedSort.value = "Top Results"
                        }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Titles header
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count is the size of the last finished pass, so while a new pass is loading, the
            // header still shows the previous total.
            val headerText = if (searchQuery.value.isBlank()) {
                "Trending & Recommended (${filteredMovies.value.size})"
            } else {
                "Results for \"${searchQuery.value}\" (${filteredMovies.value.size})"
            }
            Text(
                text = headerText,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            if (hasFilters) {
                Text(
                    text = "Filtered",
                    color = flickaGold,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // 3. Grid / Empty State
        if (isLoading.value) {
            // Shown for the initial load and during every filter pass; it replaces the grid until
            // the results are written.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    color = flickaRed,
                    strokeWidth = 3.dp
                )
            }
        } else if (filteredMovies.value.isEmpty()) {
            // Reached only when loading has ended with no result. The message names the query when
            // there is one.
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(top = 40.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Movie,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = flickaRed
                    )
                    Text(
                        text = if (searchQuery.value.isNotBlank()) "No titles found matching \"${searchQuery.value}\"" else "No matching content found",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Try adjusting your filters or searching for DJs, movie titles, or genres",
                        color = flickaSubText,
                        fontSize = 13.sp
                    )
                }
            }
        } else {
            // Adaptive columns fit as many cells of at least 155 dp as the width allows. A 900 dp
            // grid with 14 dp gaps gives (900 + 14) / (155 + 14), so 5 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 155.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Keyed by id, so each card keeps its own focus state and animation as the list
                // changes. Lazy grids need unique keys, which the load step's distinctBy provides.
                items(filteredMovies.value, key = { it.id }) { movie ->
                    val itemFocused = remember { mutableStateOf(false) }
                    val cardBorderColor by animateColorAsState(
                        targetValue = if (itemFocused.value) flickaRed else Color.Transparent,
                        label = "cardBorder"
                    )
                    // Focused cards grow by 4%, so a 155 dp card draws about 161 dp wide.
                    val cardScale by animateFloatAsState(
                        targetValue = if (itemFocused.value) 1.04f else 1.0f,
                        label = "cardScale"
                    )

                    // Modifier order matters here. onFocusChanged sits before focusable so it sees
                    // that node's focus, and onPreviewKeyEvent handles the select keys before
                    // clickable. scale enlarges only the drawing, so a focused card overlaps its
                    // neighbours instead of shifting the grid.
                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .scale(cardScale)
                        .clip(RoundedCornerShape(8.dp))
                        .border(
                            width = if (itemFocused.value) 2.dp else 0.dp,
                            color = cardBorderColor,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .background(Color(0xFF1A1A1A))
                        .onFocusChanged { itemFocused.value = it.isFocused }
                        .focusable()
                        .onPreviewKeyEvent {
                            // Either of two native key codes on key-down opens the title and
                            // consumes the event. Other keys and key-up events pass on, so D-pad
                            // movement still works.
                            if (it.type == KeyEventType.KeyDown && (it.nativeKeyEvent.keyCode == 23 || it.nativeKeyEvent.keyCode == 66)) {
                                onMovieSelected(movie)
                                true
                            } else false
                        }
                        .clickable { onMovieSelected(movie) }
                    ) {
                        // Cover Art
                        Box(modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f / 3f)
                            .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                            .background(Color(0xFF0D0D0D))
                        ) {
                            // The cover fills the fixed 2:3 box and is cropped to it, so posters
                            // of other shapes do not change the card height.
                            AsyncImage(
                                model = movie.imageRes,
                                contentDescription = movie.title,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )

                            Box(modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(6.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color.Black.copy(alpha = 0.85f))
                                .padding(horizontal = 5.dp, vertical = 2.dp)
                            ) {
                                // A blank rating shows "U/A 13+" on the badge only; the age filter
                                // still reads the raw ageRating.
                                Text(
                                    text = movie.ageRating.ifBlank { "U/A 13+" },
                                    color = Color.White,
                                    fontSize = 8.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // Text Meta Details
                        Column(modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // One line with ellipsis keeps the text area the same height on every
                            // card.
                            Text(
                                text = movie.title,
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )

                            Row(verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // The weight lets the category text shrink and ellipsize, so the
                                // rating on the right keeps its space.
                                Text(
                                    text = "${movie.category} • ${movie.releaseYear}",
                                    color = flickaSubText,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f)
                                )

                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.Star, contentDescription = null,
                                        modifier = Modifier.size(10.dp), tint = flickaGold
                                    )
                                    Spacer(modifier = Modifier.width(2.dp))
                                    Text(
                                        text = movie.rating.toString(),
                                        color = flickaGold,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        }

        // Filter Selection Dialogs
        if (activeFilterDialog.value != TVFilterType.NONE) {
            // Destructures the config into four values, so FilterConfig must supply four
            // components in this order. Each picker binds its title, its options, its current
            // value and a setter for its own state.
            val (title, options, currentSelected, onSelect) = when (activeFilterDialog.value) {
                TVFilterType.SORT -> FilterConfig(
                    "Sort By",
                    SORT_OPTIONS,
                    selectedSort.value
                ) { selectedSort.value = it }
                TVFilterType.CATEGORY -> FilterConfig(
                    "Filter by Type",
                    CATEGORY_OPTIONS,
                    selectedCategory.value
                ) { selectedCategory.value = it }
                TVFilterType.GENRE -> FilterConfig(
                    "Filter by Genre",
                    GENRE_OPTIONS,
                    selectedGenre.value
                ) { selectedGenre.value = it }
                TVFilterType.DJ -> FilterConfig(
                    "Filter by DJ",
                    DJ_OPTIONS,
                    selectedDj.value
                ) { selectedDj.value = it }
                TVFilterType.LANGUAGE -> FilterConfig(
                    "Filter by Language",
                    LANGUAGE_OPTIONS,
                    selectedLanguage.value
                ) { selectedLanguage.value = it }
                TVFilterType.YEAR -> FilterConfig(
                    "Filter by Release Year",
                    YEAR_OPTIONS,
                    selectedYear.value
                ) { selectedYear.value = it }
                TVFilterType.AGE_RATING -> FilterConfig(
                    "Filter by Age Rating",
                    AGE_RATING_OPTIONS,
                    selectedAgeRating.value
                ) { selectedAgeRating.value = it }
                // The outer check already excludes NONE. This branch only completes the when
                // expression, and its empty config is never shown.
                TVFilterType.NONE -> FilterConfig("", emptyList(), "") { }
            }

            // A selection runs the picker's setter and then closes the dialog. Picking the value
            // already chosen sets an equal string, so no filter key changes and no new pass
            // starts.
            TVOptionPickerDialog(
                title = title,
                options = options,
                currentSelected = currentSelected,
                onSelect = {
                    onSelect(it)
                    activeFilterDialog.value = TVFilterType.NONE
                },
                onDismiss = { activeFilterDialog.value = TVFilterType.NONE }
            )
        }
    }
}

/**
 * Draws one pill that reacts to focus with scale and colour and calls onClick on a click or on
 * either select key. When focused, an active pill stays red and an idle one turns grey-blue. When
 * unfocused, an active pill is red and an idle one near-black.
 */
@Composable
internal fun TVFilterChipPill(
    label: String,
    isActive: Boolean,
    onClick: () -> Unit
) {
    val isFocused = remember { mutableStateOf(false) }
    // Focused pills grow by 8%, drawn over their neighbours without changing the row layout.
    val scale by animateFloatAsState(
        targetValue = if (isFocused.value) 1.08f else 1.0f,
        label = "chipScale"
    )

    val backgroundColor = when {
        isFocused.value -> if (isActive) flickaRed else Color(0xFF2E2E42)
        isActive -> flickaRed
        else -> Color(0xFF161622)
    }

    // This colour is used only for the border below; the label text is always white. A focused
    // pill gets a white border, an active unfocused one a red border, and an idle one a dark
    // border.
    val textColor = when {
        isFocused.value -> Color.White
        isActive -> flickaRed
        else -> Color(0xFF28283C)
    }

    // Passed to clickable with a null indication, so clicks draw no ripple and focus feedback
    // comes only from scale and colour.
    val interactionSource = remember { MutableInteractionSource() }

    Surface(modifier = Modifier
        .scale(scale)
        .onFocusChanged { isFocused.value = it.isFocused }
        .focusable()
        .onPreviewKeyEvent {
            // Uses the same select-key rule as the grid cards: consumed on key-down, with
            // everything else passed through for navigation.
            if (it.type == KeyEventType.KeyDown && (it.nativeKeyEvent.keyCode == 23 || it.nativeKeyEvent.keyCode == 66)) {
                onClick()
                true
            } else false
        }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        ),
        shape = RoundedCornerShape(20.dp),
        color = backgroundColor,
        border = BorderStroke(if (isFocused.value) 2.dp else 1.dp, textColor)
    ) {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = if (isActive || isFocused.value) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(4.dp))
            Icon(Icons.Default.ArrowDropDown, contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (isActive || isFocused.value) Color.White else flickaSubText
            )
        }
    }
}

/**
 * Shows a modal list in which the row equal to currentSelected has a check mark. It never closes
 * itself on a selection; the caller's onSelect and onDismiss decide that, and Dialog calls
 * onDismiss on a back press or an outside tap.
 */
@Composable
private fun TVOptionPickerDialog(
    title: String,
    options: List<String>,
    currentSelected: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        // Width stays between 360 and 460 dp, and height is capped at 480 dp, so long option lists
        // scroll inside the dialog.
        Surface(modifier = Modifier
            .widthIn(min = 360.dp, max = 460.dp)
            .heightIn(max = 480.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF141420),
            border = BorderStroke(1.5.dp, Color(0xFF2C2C40))
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = title,
                    color = flickaGold,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(10.dp))
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xFF333333))
                )
                Spacer(modifier = Modifier.height(8.dp))

                // A weight with fill = false lets the list be as short as its rows but no taller
                // than the space left under the title, so the title never scrolls away.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false)
                ) {
                    items(options.size) { index ->
                        val option = options[index]
                        // Exact string equality, so the stored value must match an option verbatim
                        // to show as selected.
                        val isSel = (option == currentSelected)
                        val isFocused = remember { mutableStateOf(false) }
                        
                        // Focus takes priority over selection: a focused selected row shows the
                        // focus grey, and only the check icon marks it as selected.
                        val rowBg = when {
                            isFocused.value -> Color(0xFF2D2D2D)
                            // Unfocused selected rows get a 15% green tint.
                            isSel -> Color(0xFF008000).copy(alpha = 0.15f)
                            else -> Color.Transparent
                        }

                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { isFocused.value = it.isFocused }
                            .focusable()
                            .onPreviewKeyEvent {
                                // The select key on key-down passes this row's option to onSelect
                                // and consumes the event.
                                if (it.type == KeyEventType.KeyDown && (it.nativeKeyEvent.keyCode == 23 || it.nativeKeyEvent.keyCode == 66)) {
                                    onSelect(option)
                                    true
                                } else false
                            }
                            .clickable { onSelect(option) }
                            .background(rowBg)
                            .padding(horizontal = 10.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                text = option,
                                color = if (isSel || isFocused.value) Color.White else Color(0xFFCCCCCC),
                                fontSize = 13.sp,
                                fontWeight = if (isSel || isFocused.value) FontWeight.Bold else FontWeight.Medium
                            )
                            if (isSel) {
                                Icon(Icons.Default.Check, contentDescription = "Selected",
                                    modifier = Modifier.size(16.dp),
                                    tint = flickaGold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// A title belongs to a DJ when its djName or djId names them, as "Afro" or "DJ Afro".
private fun matchesDJ(item: MovieItem, shortName: String, fullName: String): Boolean =
    item.djName?.let { it.contains(shortName, ignoreCase = true) || it.equals(fullName, ignoreCase = true) } == true ||
        item.djId?.contains(shortName, ignoreCase = true) == true

// A DJ dub is a title narrated by a DJ.
private fun isDjDub(item: MovieItem): Boolean = item.isDJ || !item.djName.isNullOrBlank()
