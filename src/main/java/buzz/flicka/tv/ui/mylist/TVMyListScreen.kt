/*
 * Shows the active user's saved titles on a TV screen as a grid of cards. A LaunchedEffect keyed
 * on the user id gets watchlist ids from the entitlements API, or from a Firestore query when the
 * API gives none. It then loads every movie and series and keeps the ones whose candidate ids
 * match a watchlist id. Two pieces of state, isLoading and savedMovies, choose between a spinner,
 * an empty-state message that depends on sign-in, and the grid. The grid reports a picked title
 * through onMovieSelected.
 */
package buzz.flicka.tv.ui.mylist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import buzz.flicka.tv.core.access.buildTargetCandidates
import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.core.network.NetworkClient
import buzz.flicka.tv.data.catalogue.CatalogueRepository
import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.ui.common.TVMovieCard
import buzz.flicka.tv.ui.common.TVNavDestination
import buzz.flicka.tv.ui.theme.flickaDark
import buzz.flicka.tv.ui.theme.flickaRed
import buzz.flicka.tv.ui.theme.flickaSubText

import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

@Composable
fun TVMyListScreen(
    onMovieSelected: (MovieItem) -> Unit,
    onNavigate: (TVNavDestination) -> Unit
) {
    // Remembered so recompositions reuse one repository instead of building a new one each frame.
    val repository = remember { CatalogueRepository() }
    var savedMovies by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // Starts true so the first frame shows the spinner, not the empty message, before the effect
    // has run.
    var isLoading by remember { mutableStateOf(true) }
    val authRepository = remember { TVAuthRepository() }

    // Read on every recomposition. When the value changes, the effect keyed on it cancels the
    // running load and starts a new one.
    val activeUid = authRepository.getActiveUserId()

    LaunchedEffect(activeUid) {
        // While isLoading is true the spinner branch hides whatever savedMovies still holds from
        // an earlier load.
        isLoading = true

        // With no user id no request is made, and loading ends at once.
        if (activeUid.isNullOrBlank()) {
            isLoading = false
            return@LaunchedEffect
        }
        try {
            // An unsuccessful response, a missing body or null watchlistIds all collapse to an
            // empty list, which sends the code to the Firestore fallback. A thrown network error
            // goes to the outer catch instead.
            val ids = NetworkClient.apiService
                .getUserEntitlements(activeUid)
                .takeIf { it.isSuccessful }
                ?.body()
                ?.watchlistIds
                .orEmpty()
            // Fall back to the Firestore watchlist when the API returns no ids
            val watchlistIds = if (ids.isNotEmpty()) ids else {
                try {
                    // Every document in "watchlists" whose userId matches gives its contentId.
                    // Documents without a string contentId are dropped by mapNotNull.
                    FirebaseFirestore.getInstance()
                        .collection("watchlists")
                        .whereEqualTo("userId", activeUid)
                        .get()
                        .await()
                        .documents
                        .mapNotNull { it.getString("contentId") }
                } catch (e: Exception) {
                    // A Firestore failure yields no ids, so the screen ends in the empty state
                    // rather than failing the whole load.
                    emptyList()
                }
            }
            // Both catalogues are fetched in full on each load. distinctBy then keeps the first
            // item for each id, so a movie wins over a series that has the same id.
            val allContent = repository.getMovies() + repository.getSeries()
            savedMovies = allContent.distinctBy { it.id }.filter { item ->
                val candidates = buildTargetCandidates(
                    item.id,
                    item.videoId,
                    item.vidId
                )
                // An item is kept if any of its candidates equals any watchlist id, ignoring case.
                // For example, watchlist id "ABC" matches candidate "abc". The cost grows with
                // items × watchlist ids × candidates.
                watchlistIds.any { wid -> candidates.any { it.equals(wid, ignoreCase = true) } }
            }
        } catch (e: CancellationException) {
            // A cancelled load (user changed, screen left) leaves the state to the newer one.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a repository or API exception, is shown as the empty
            // state.
            savedMovies = emptyList()
        }
        // Reached on every path past the early return but a cancellation, so the spinner never
        // stays up after a load.
        isLoading = false
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(flickaDark)
            .padding(horizontal = 48.dp, vertical = 32.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Bookmark,
                    contentDescription = "My List",
                    modifier = Modifier.size(28.dp),
                    tint = flickaRed
                )
                Text(
                    text = "My Saved List",
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Black
                )
            }

            // The branches are exclusive and loading is checked first, so empty or stale results
            // are never shown mid-load.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = flickaRed)
                }
            } else if (savedMovies.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Uses the same activeUid as the effect: a blank id gives the sign-in
                        // prompt, and otherwise the empty-list hint plus a second line.
                        val signedIn = !activeUid.isNullOrBlank()
                        Text(
                            text = if (signedIn) "No saved titles yet. Add movies to your list from the app."
                            else "Sign in to view your saved list.",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(8.dp))
                        if (signedIn) {
                            Text(
                                text = "Browse titles and add them to your watchlist from the Flicka mobile app.",
                                color = flickaSubText,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            } else {
                // Adaptive(160.dp) fits as many columns as the width allows. With 960dp available
                // and 16dp spacing, (960+16)/(160+16) = 5 columns. Cards are fixed at 160dp wide,
                // so wider cells leave spare space.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Keying by id keeps item identity and focus stable when the list changes. The
                    // ids are unique because of the distinctBy step above.
                    items(savedMovies, key = { it.id }) { movie ->
                        TVMovieCard(
                            movie = movie,
                            onClick = { onMovieSelected(movie) },
                            width = 160.dp,
                            height = 240.dp
                        )
                    }
                }
            }
        }
    }
}
