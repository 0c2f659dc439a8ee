package buzz.flicka.tv.ui.categories

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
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

/**
 * The catalogue grouped into categories: one row per genre, in the order genres first appear, a
 * title showing in each of its genres.
 */
@Composable
fun TVCategoriesScreen(
    onMovieClick: (MovieItem) -> Unit,
    onNavigate: (TVNavDestination) -> Unit
) {
    val repository = remember { CatalogueRepository() }
    var categories by remember { mutableStateOf<Map<String, List<MovieItem>>>(emptyMap()) }
    var isLoading by remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        val all = (repository.getMovies() + repository.getSeries()).distinctBy { it.id }
        categories = groupByCategory(all)
        isLoading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(flickaDark)
            .padding(horizontal = 48.dp, vertical = 32.dp)
    ) {
        TVNavHeader(currentDestination = TVNavDestination.CATEGORIES, onNavigate = onNavigate)
        Spacer(Modifier.height(16.dp))
        if (isLoading) {
            CircularProgressIndicator(color = flickaRed)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                items(categories.entries.toList(), key = { it.key }) { (category, titles) ->
                    Column {
                        Text("$category (${titles.size})", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        LazyRow(
                            contentPadding = PaddingValues(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            items(titles, key = { it.id }) { movie ->
                                TVMovieCard(movie = movie, onClick = { onMovieClick(movie) }, width = 140.dp, height = 210.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Genre -> titles with that genre, keeping catalogue order; titles without genres go under "Other". */
internal fun groupByCategory(items: List<MovieItem>): Map<String, List<MovieItem>> {
    val groups = linkedMapOf<String, MutableList<MovieItem>>()
    for (item in items) {
        for (genre in item.genres.ifEmpty { listOf("Other") }) {
            groups.getOrPut(genre) { mutableListOf() } += item
        }
    }
    return groups
}
