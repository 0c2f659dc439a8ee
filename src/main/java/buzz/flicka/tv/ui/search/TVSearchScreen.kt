/*
 * Loads the whole catalogue once into local state, keeps the typed query in saveable state, and
 * recomputes the result list whenever either changes. The content and query State objects go
 * straight to computeFilteredMovies, together with freshly made States holding the fixed filter
 * and sort labels. The resulting list feeds an adaptive card grid keyed by id.
 */
package buzz.flicka.tv.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.tv.data.catalogue.CatalogueRepository
import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.ui.browse.computeFilteredMovies
import buzz.flicka.tv.ui.common.TVButton
import buzz.flicka.tv.ui.common.TVMovieCard
import buzz.flicka.tv.ui.theme.flickaDark
import buzz.flicka.tv.ui.theme.flickaRed
import buzz.flicka.tv.ui.theme.flickaSubText

/**
 * Search over the whole catalogue. Results are ranked by relevance (title, DJ, genre, overview)
 * through the browse screen's computeFilteredMovies with every filter at its "All" value.
 */
@Composable
fun TVSearchScreen(
    onMovieClick: (MovieItem) -> Unit,
    onBack: () -> Unit
) {
    val repository = remember { CatalogueRepository() }
    // Plain remember, unlike the rememberSaveable query below: after recreation the typed text is
    // restored, but the catalogue is loaded again by the effect.
    val allContent = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    val query = rememberSaveable { mutableStateOf("") }

    // Runs once per entry into the composition. Movies come before series in the joined list, so
    // where an id is shared, distinctBy keeps the movie entry.
    LaunchedEffect(Unit) {
        // The grid keys cards by id, so ids shared by a movie and a series are kept once.
        allContent.value = (repository.getMovies() + repository.getSeries()).distinctBy { it.id }
    }

    // Recomputed only when the content list or the query text changes. A query of spaces counts as
    // blank and returns nothing without ranking. The filter States are new on each computation and
    // only carry their labels.
    val results = remember(allContent.value, query.value) {
        if (query.value.isBlank()) emptyList()
        else computeFilteredMovies(
            allContent, mutableStateOf("All Types"), mutableStateOf("All Genres"), mutableStateOf("All DJs"),
            mutableStateOf("All Languages"), mutableStateOf("All Years"), mutableStateOf("All Ratings"),
            query, mutableStateOf("Top Results")
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(flickaDark)
            .padding(horizontal = 48.dp, vertical = 32.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            TVButton(text = "Back", onClick = onBack, isPrimary = false)
            // The placeholder is drawn only for an empty query, while the header treats a
            // whitespace query as blank, so typing a space hides the hint but still shows the
            // prompt.
            BasicTextField(
                value = query.value,
                onValueChange = { query.value = it },
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 20.sp),
                cursorBrush = SolidColor(flickaRed),
                modifier = Modifier
                    .weight(1f)
                    .border(1.dp, Color(0xFF3A3A4A), RoundedCornerShape(10.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                decorationBox = { field ->
                    if (query.value.isEmpty()) Text("Search titles, DJs, genres…", color = flickaSubText, fontSize = 20.sp)
                    field()
                }
            )
        }
        Spacer(Modifier.height(20.dp))
        // The count header shows the trimmed query, so "  storm " appears as "storm".
        Text(
            if (query.value.isBlank()) "Type to search the catalogue" else "${results.size} results for \"${query.value.trim()}\"",
            color = flickaSubText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(16.dp))
        // Adaptive cells fit as many 150 dp columns as the width allows: at 960 dp wide, minus 96
        // dp of padding, (864 + 16) / (150 + 16) gives 5 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            items(results, key = { it.id }) { movie ->
                TVMovieCard(movie = movie, onClick = { onMovieClick(movie) }, width = 150.dp, height = 225.dp)
            }
        }
    }
}
