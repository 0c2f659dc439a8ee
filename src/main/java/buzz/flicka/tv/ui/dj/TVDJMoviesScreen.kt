/*
 * Renders a TV screen that lists catalogue movies under a horizontal row of DJ chips, narrowing
 * the grid to one DJ's movies when a chip is clicked. A single launched effect collects the
 * repository's movie flow into remembered state, calls getMovies when an emission is empty, and
 * drops the loading flag once any list arrives. The selected DJ id is the only other state; the
 * chips write it, and a remembered filter reads it together with the movie list. A movie click
 * goes to onMovieSelected and header navigation goes to onNavigate, so the caller handles both.
 */
package buzz.flicka.tv.ui.dj

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import buzz.flicka.tv.data.catalogue.CatalogueRepository
import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.ui.common.TVMovieCard
import buzz.flicka.tv.ui.common.TVNavDestination
import buzz.flicka.tv.ui.common.TVNavHeader
import buzz.flicka.tv.ui.theme.flickaDark
import buzz.flicka.tv.ui.theme.flickaRed
import buzz.flicka.tv.ui.theme.flickaSubText

/**
 * TVDJMoviesScreen — DJ movies screen for Android TV.
 *
 * Shows a row of DJ chips above a grid of movies, filtered by the selected DJ.
 */
@Composable
fun TVDJMoviesScreen(
    onMovieSelected: (MovieItem) -> Unit,
    onNavigate: (TVNavDestination) -> Unit
) {
    // Remembered so that recomposition reuses one repository instance instead of building a new
    // one each frame.
    val repository = remember { CatalogueRepository() }

    // Holds the deduplicated movie list that feeds the filter below; it stays empty until the
    // first emission or fetch finishes.
    val allMovies = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    // Null means "All DJs"; otherwise it holds the id of the clicked chip, which the filter
    // matches against each movie.
    val selectedDjId = remember { mutableStateOf<String?>(null) }

    // Load movies from the catalogue, fetching them when the flow is still empty
    LaunchedEffect(Unit) {
        // Runs for every emission for as long as the screen is in composition, so later non-empty
        // emissions replace the list without another fetch.
        repository.moviesFlow.collect { list ->
            if (list.isNotEmpty()) {
                // distinctBy keeps the first movie for each id; the grid keys its items on id, and
                // lazy layouts reject duplicate keys.
                allMovies.value = list.distinctBy { it.id }
                isLoading.value = false
            } else {
                // An empty emission triggers a direct fetch; if that also returns nothing, loading
                // still ends and the grid shows no cards.
                val refreshed = repository.getMovies()
                allMovies.value = refreshed.distinctBy { it.id }
                isLoading.value = false
            }
        }
    }

    // Filter by the selected DJ, if any
    val djs = CatalogueRepository.getDJS()
    val djMovies = allMovies.value
    // The filter is recomputed only when the movie list or the selected id changes, not on
    // focus-driven recompositions.
    val filteredMovies = remember(djMovies, selectedDjId.value) {
        val currentDj = selectedDjId.value
        if (currentDj == null) {
            djMovies
        } else {
            djMovies.filter {
                // A movie matches on any of three tests. For a selected id "dj-abc", it matches if
                // djId equals "dj-abc" ignoring case, if its own id starts with "dj-abc", or if
                // djName contains "abc". A null djName makes the third test false.
                it.djId.equals(currentDj, ignoreCase = true) ||
                        it.id.startsWith(currentDj, ignoreCase = true) ||
                        (it.djName?.contains(currentDj.removePrefix("dj-"), ignoreCase = true) == true)
            }
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(flickaDark)
    ) {
        // Scales with the screen but is clamped. At 1280dp wide, 4.5% is 57.6dp, which is capped
        // to 48dp. At 960dp it is 43.2dp, which is used as is.
        val horizontalPadding = (maxWidth * 0.045f).coerceIn(24.dp, 48.dp)
        // At 720dp tall, 4% gives 28.8dp, which stays in range. At 360dp it gives 14.4dp, which is
        // raised to the 16dp floor.
        val verticalPadding = (maxHeight * 0.04f).coerceIn(16.dp, 36.dp)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── Header ──────────────────────────────────────────────────
            TVNavHeader(
                currentDestination = TVNavDestination.DJ_MOVIES,
                onNavigate = onNavigate
            )

            Spacer(Modifier.height(10.dp))

            // ── DJ Chip Picker row ────────────────────────────────────────
            Text(
                text = "SELECT KENYAN DJ",
                color = flickaSubText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                modifier = Modifier.padding(bottom = 6.dp)
            )
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // All DJs button
                item {
                    // This chip counts as selected exactly when no DJ id is set, so it lights up
                    // on first load.
                    val isSelected = selectedDjId.value == null
                    // Focus is tracked per chip, and it takes precedence over selection: a focused
                    // chip shows red fill and a white 2dp border, a selected one a 1dp red border.
                    val isFocused = remember { mutableStateOf(false) }
                    val interactionSource = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (isFocused.value) flickaRed
                                else if (isSelected) Color(0xFF262638) else Color(0xFF141420)
                            )
                            .border(
                                width = if (isFocused.value) 2.dp else if (isSelected) 1.dp else 0.dp,
                                color = if (isFocused.value) Color.White else if (isSelected) flickaRed else Color.Transparent,
                                shape = RoundedCornerShape(8.dp)
                            )
                            .onFocusChanged { isFocused.value = it.isFocused }
                            .clickable(interactionSource = interactionSource, indication = null) {
                                // Clearing the id makes the filter return the full deduplicated
                                // list.
                                selectedDjId.value = null
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = "⭐ All DJs",
                            color = if (isFocused.value || isSelected) Color.White else flickaSubText,
                            fontSize = 13.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }

                // The chips are keyed by DJ id, so the ids returned by getDJS need to be distinct
                // for the row to compose.
                items(djs, key = { it.id }) { dj ->
                    val isSelected = selectedDjId.value == dj.id
                    val isFocused = remember { mutableStateOf(false) }
                    val interactionSource = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (isFocused.value) flickaRed
                                else if (isSelected) Color(0xFF1E1E38) else Color(0xFF1A1A2A)
                            )
                            .border(
                                width = if (isFocused.value) 2.dp else if (isSelected) 1.dp else 0.dp,
                                color = if (isFocused.value) Color.White else if (isSelected) flickaRed else Color.Transparent,
                                shape = RoundedCornerShape(8.dp)
                            )
                            .onFocusChanged { isFocused.value = it.isFocused }
                            .clickable(interactionSource = interactionSource, indication = null) {
                                // Storing the id recomputes filteredMovies, and the grid then
                                // redraws with only the matching movies.
                                selectedDjId.value = dj.id
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = dj.name,
                            color = if (isFocused.value || isSelected) Color.White else flickaSubText,
                            fontSize = 13.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }

            // The spinner fills the space below the chips, so the chip row stays usable while
            // loading.
            if (isLoading.value) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                        color = flickaRed
                    )
                }
            } else {
                // Movies grid
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 145.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Keys come from the deduplicated ids, which lets the grid keep item state
                    // across filter changes. Cards are fixed at 145dp, the same as the adaptive
                    // minimum, so a column is never narrower than a card.
                    items(filteredMovies, key = { it.id }) { movie ->
                        TVMovieCard(
                            movie = movie,
                            onClick = { onMovieSelected(movie) },
                            width = 145.dp,
                            height = 215.dp
                        )
                    }
                }
            }
        }
    }
}
