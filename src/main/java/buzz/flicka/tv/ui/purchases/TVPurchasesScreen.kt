/*
 * Shows a grid of the titles the active user has unlocked. A LaunchedEffect keyed on the active
 * user id gathers unlocked content ids from the entitlements API and from Firestore orders. It
 * then filters the merged movie and series catalogue against those ids and writes the result into
 * purchasedItems before clearing isLoading. The layout reads only those two states, plus the login
 * check, to choose a spinner, a sign-in prompt, an empty message or a card grid sized from the
 * screen. Card clicks and navigation actions go straight to the caller's callbacks.
 */
package buzz.flicka.tv.ui.purchases

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.tv.core.access.AccessControlRepository
import buzz.flicka.tv.core.access.buildTargetCandidates
import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.core.network.NetworkClient
import buzz.flicka.tv.core.network.TVUserEntitlementsResponse
import buzz.flicka.tv.data.catalogue.CatalogueRepository
import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.ui.common.TVButton
import buzz.flicka.tv.ui.common.TVMovieCard
import buzz.flicka.tv.ui.common.TVNavDestination
import buzz.flicka.tv.ui.common.TVNavHeader
import buzz.flicka.tv.ui.theme.flickaDark
import buzz.flicka.tv.ui.theme.flickaRed
import buzz.flicka.tv.ui.theme.flickaSubText
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

// ---------------------------------------------------------------------------
// TVPurchasesScreen — Shows all purchased titles (movies + series) for the user
// Fetches from two sources:
// 1. Backend API (unlocked_content_ids)
// 2. Firestore 'orders' collection (where prefix of 'dj-' is handled)
// ---------------------------------------------------------------------------

@Composable
fun TVPurchasesScreen(
    onMovieSelected: (MovieItem) -> Unit,
    onNavigate: (TVNavDestination) -> Unit,
) {
    // Each repository is built inside remember, so one instance lasts for as long as this screen
    // stays in composition rather than being rebuilt on each recomposition.
    val authRepo = remember { TVAuthRepository() }
    val catalogueRepo = remember { CatalogueRepository() }
    val accessRepo = remember { AccessControlRepository() }

    // purchasedItems and isLoading are the only state shared between the loading effect and the
    // layout, and writing either one triggers recomposition.
    val purchasedItems = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // Starts true so the first frame shows the spinner instead of the empty-list message before
    // the effect has run.
    val isLoading = remember { mutableStateOf(true) }
    // Read on every recomposition, and a changed value restarts the effect below.
    val activeUserId = authRepo.getActiveUserId()

    // Because the effect is keyed on the user id, switching users cancels the running load and
    // starts a fresh one.
    LaunchedEffect(activeUserId) {
        // Reset here because a restart after a finished load would otherwise leave the spinner
        // off.
        isLoading.value = true
        // With no user, loading stops at once and purchasedItems keeps whatever list it already
        // held.
        if (activeUserId.isNullOrBlank()) {
            isLoading.value = false
            return@LaunchedEffect
        }

        try {
            // 1. Fetch entitlements from backend API
            val entResponse = NetworkClient.apiService.getUserEntitlements(activeUserId)
            // A non-2xx response counts as "no entitlements" and does not count as a failure. An
            // exception thrown by the call goes to the outer catch, which empties the list.
            val entData: TVUserEntitlementsResponse? =
                if (entResponse.isSuccessful) entResponse.body() else null
            // Kept mutable so the Firestore ids can be merged in, and as a set so repeated ids
            // collapse.
            val unlockedIds = entData?.unlockedContentIds.orEmpty().toMutableSet()

            // 2. Fetch completed orders from Firestore directly
            try {
                // This inner try means a Firestore failure still leaves the backend ids in use.
                val db = FirebaseFirestore.getInstance()
                // Fetches only this user's orders whose status is one of the three listed values.
                val ordersSnap = db.collection("orders")
                    .whereEqualTo("userId", activeUserId)
                    .whereIn("status", listOf("completed", "paid", "active"))
                    .get()
                    .await()

                for (doc in ordersSnap.documents) {
                    // Documents without a string contentId are skipped.
                    val contentId = doc.getString("contentId") ?: continue
                    if (contentId.isNotBlank()) {
                        unlockedIds.add(contentId)
                        // Normalize contentId without "dj-" or "DJ-" prefixes
                        val cleanId = contentId.removePrefix("dj-").removePrefix("DJ-")
                        unlockedIds.add(cleanId)
                    }
                }
            } catch (e: Exception) {
                // Ignore Firestore read failures
            }

            // The lists are joined movies first. distinctBy keeps the first item with each id, so
            // a movie wins over a series with the same id, and the grid keys stay unique.
            val allContent = catalogueRepo.getMovies() + catalogueRepo.getSeries()
            val uniqueContent = allContent.distinctBy { it.id }

            // Branches are tried in order: premium users get the whole catalogue, an empty id set
            // falls back to accessRepo, and otherwise items are matched against the ids.
            val matched = when {
                entData?.isPremium == true -> uniqueContent
                unlockedIds.isEmpty() -> {
                    // This branch asks accessRepo about each item's id, videoId and vidId. For a
                    // series, it also checks each episode.
                    uniqueContent.filter { item ->
                        val directAccess = accessRepo.hasDirectPurchase(item.id, item.videoId, item.vidId)
                        // Also check if any episode inside the series has a direct purchase
                        val hasDirectEpisodeAccess = if (!directAccess && item.isSeries) {
                            val episodes = catalogueRepo.getEpisodes(item.id)
                            episodes.any { ep ->
                                accessRepo.hasDirectPurchase(ep.id, ep.videoId, ep.vidId)
                            }
                        } else {
                            false
                        }
                        directAccess || hasDirectEpisodeAccess
                    }
                }
                else -> {
                    // An item is kept if any of three tests passes: its own candidates, any
                    // episode's candidates, or a prefix pattern for series.
                    uniqueContent.filter { item ->
                        val candidates = buildTargetCandidates(item.id, item.videoId, item.vidId)
                        // Item level match
                        val directMatch = unlockedIds.any { uid ->
                            candidates.any { c -> c.equals(uid, ignoreCase = true) }
                        }
                        
                        // Or if an episode matches for series:
                        val seriesMatched = if (item.isSeries) {
                            // In this branch, episodes are fetched for every series, whatever the
                            // result of the item-level match.
                            val episodes = catalogueRepo.getEpisodes(item.id)
                            episodes.any { ep ->
                                val epCandidates = buildTargetCandidates(ep.id, ep.videoId, ep.vidId)
                                unlockedIds.any { uid -> epCandidates.any { c -> c.equals(uid, ignoreCase = true) } }
                            }
                        } else {
                            false
                        }

                        // Series fallback: check if matches any unlocked ID with "_" or "-" separator pattern
                        val prefixMatch = item.isSeries && unlockedIds.any { uidStr ->
                            val cleanUid = uidStr.removePrefix("dj-").removePrefix("DJ-")
                            val cleanItem = item.id.removePrefix("dj-").removePrefix("DJ-")
                            cleanUid.startsWith("${cleanItem}_") ||
                                    cleanUid.startsWith("${cleanItem}-") ||
                                    (item.videoId != null && cleanUid.startsWith("${item.videoId}_")) ||
                                    (item.vidId != null && cleanUid.startsWith("${item.vidId}_"))
                        }

                        directMatch || seriesMatched || prefixMatch
                    }
                }
            }

            // Assigned once after all filtering, so the grid never shows a partial list.
            purchasedItems.value = matched
        } catch (e: CancellationException) {
            // A cancelled load (user changed, screen left) leaves the state to the newer one.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as the API call or the catalogue, clears the list. A
            // logged-in user then sees the empty message.
            purchasedItems.value = emptyList()
        }
        // Reached after success or an ordinary failure. A cancelled run rethrows before this line
        // and leaves the flag to the newer run.
        isLoading.value = false
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(flickaDark)
    ) {
        // Padding scales with the screen: 4.5% of a 960dp width is 43.2dp, which lies inside the
        // 24 to 48dp clamp.
        val horizontalPadding = (maxWidth * 0.045f).coerceIn(24.dp, 48.dp)
        val verticalPadding = (maxHeight * 0.04f).coerceIn(16.dp, 36.dp)
        // At 960dp wide, 14% gives 134.4dp, which is raised to the 140dp floor. The height is 1.5
        // times the width, 210dp, a 2:3 poster shape.
        val itemWidth = (maxWidth * 0.14f).coerceIn(140.dp, 200.dp)
        val itemHeight = itemWidth * 1.5f

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = horizontalPadding, vertical = verticalPadding)
        ) {
            TVNavHeader(currentDestination = TVNavDestination.PURCHASES, onNavigate = onNavigate)
            Spacer(Modifier.height(14.dp))

            Text(
                "My Purchases & Unlocked Titles",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(Modifier.height(6.dp))
            
            // The count follows the current list, so it reads 0 while loading.
            val subtitle = if (!activeUserId.isNullOrBlank()) {
                "Titles unlocked on your account (${purchasedItems.value.size})"
            } else {
                "Sign in with phone QR to view your cross-device purchases"
            }
            Text(
                subtitle,
                color = flickaSubText,
                fontSize = 14.sp
            )
            Spacer(Modifier.height(18.dp))

            // Order matters: loading is checked first, then login state from authRepo, then the
            // empty list, and only then is the grid drawn.
            when {
                isLoading.value -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = flickaRed)
                    }
                }
                !authRepo.isUserLoggedIn() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Connect your account to view purchases", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(10.dp))
                            Text("Scan the QR code from the Account tab to sync purchases across all devices.", color = flickaSubText, fontSize = 14.sp)
                            Spacer(Modifier.height(20.dp))
                            // Sends the user to the Account destination, where the QR sign-in is
                            // offered.
                            TVButton("Sign In with Phone QR", onClick = { onNavigate(TVNavDestination.ACCOUNT) }, isPrimary = true)
                        }
                    }
                }
                purchasedItems.value.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("No purchased titles found yet", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            Text("Movies or series episodes you unlock with M-Pesa QR checkout will appear here.", color = flickaSubText, fontSize = 14.sp)
                            Spacer(Modifier.height(20.dp))
                            // Points users with no purchases to the DJ movies listing.
                            TVButton("Browse DJ Movies", onClick = { onNavigate(TVNavDestination.DJ_MOVIES) }, isPrimary = true)
                        }
                    }
                }
                else -> {
                    // Adaptive columns fit as many tracks as the width allows at no less than
                    // itemWidth. Each card is still drawn at the fixed itemWidth and itemHeight.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = itemWidth),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 40.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Keying by id keeps focus and item state stable across updates, and it
                        // relies on the ids being unique after distinctBy.
                        items(
                            items = purchasedItems.value,
                            key = { it.id }
                        ) { item ->
                            TVMovieCard(
                                movie = item,
                                onClick = { onMovieSelected(item) },
                                width = itemWidth,
                                height = itemHeight
                            )
                        }
                    }
                }
            }
        }
    }
}
