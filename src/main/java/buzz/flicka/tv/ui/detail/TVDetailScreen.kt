/*
 * Loads one title through the view model and shows a spinner until it is ready. It then draws the
 * backdrop under a darkening gradient, an info column with the main actions, and, for series, an
 * episode list beside it. Movies are gated by the view model's access decision, while series are
 * gated by the pass flag plus per-episode unlock checks. Focusing or clicking an episode row
 * updates the selected episode, which in turn relabels the main button. A checkout overlay covers
 * everything whenever the state holds a checkout session.
 */
package buzz.flicka.tv.ui.detail

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import buzz.flicka.tv.data.model.AccessResult
import buzz.flicka.tv.data.model.EpisodeItem
import buzz.flicka.tv.ui.common.TVButton
import buzz.flicka.tv.ui.theme.flickaDark
import buzz.flicka.tv.ui.theme.flickaGold
import buzz.flicka.tv.ui.theme.flickaRed
import buzz.flicka.tv.ui.theme.flickaSubText

import coil.compose.AsyncImage

/**
 * onPlayRequested receives the movie id, a kind string ("series" or "movie") and either an episode
 * id or "main"/"restart". The same view model instance serves loading, checkout and episode
 * selection.
 */
@Composable
fun TVDetailScreen(
    contentId: String,
    isSeries: Boolean,
    onPlayRequested: (String, String, String) -> Unit,
    onBack: () -> Unit,
    viewModel: TVDetailViewModel = viewModel()
) {
    // Every read of state below recomposes this screen when the view model emits a new ui state.
    val state by viewModel.uiState.collectAsState()

    // Shared by whichever primary action button is drawn. In every branch below, exactly one
    // button gets this modifier, so the requester is attached to a single node at a time.
    val initialPlayFocusRequester = remember { FocusRequester() }

    // Keyed on contentId only, so a change of isSeries alone does not trigger a reload.
    LaunchedEffect(contentId) {
        viewModel.loadContent(contentId, isSeries)
    }

    // Re-runs each time isLoading flips, and requests focus only once loading has ended with a
    // movie present. The 200 ms delay gives the primary button time to be composed and attached.
    // requestFocus throws when no node is attached, for example after a load that produced no
    // movie; the empty catch swallows that.
    LaunchedEffect(state.isLoading) {
        if (!state.isLoading && state.movie != null) {
            kotlinx.coroutines.delay(200)
            try {
                initialPlayFocusRequester.requestFocus()
            } catch (_: Exception) {
            }
        }
    }

    val movie = state.movie
    // Series use the pass flag. Everything else requires an access decision equal to ALLOWED, so a
    // null decision counts as not authorized. While movie is null this takes the movie branch, but
    // nothing reads the result then.
    val isAuthorized = if (movie?.isSeries == true) {
        state.isVipOrSeasonPass
    } else {
        state.accessDecision?.result == AccessResult.ALLOWED
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(flickaDark)) {
        // Padding is 5% of the width, clamped to 32–64 dp. For example, 960 dp wide gives 48 dp,
        // and 1920 dp gives 96, which is clamped to 64. Vertical padding works the same way: 540
        // dp tall gives 27 dp.
        val pad = (maxWidth * 0.05f).coerceIn(32.dp, 64.dp)
        val vPad = (maxHeight * 0.05f).coerceIn(24.dp, 48.dp)
        val heightMax = maxHeight
        val widthMax = maxWidth

        // The spinner also stays up when loading finished but left movie null, so a failed load
        // shows no separate error view.
        if (state.isLoading || movie == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = flickaRed)
            }
        } else {
            // Falls back to the poster when there is no backdrop path.
            AsyncImage(
                model = movie.backdropPath ?: movie.posterPath,
                contentDescription = movie.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Near-opaque at the left edge and fading toward the right, so the text column stays
            // readable over any backdrop.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFF07070C),
                                Color(0xEE07070C),
                                Color(0xBB07070C),
                                Color(0x6607070C)
                            )
                        )
                    )
            )

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = pad, vertical = vPad),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // With the episode column at weight 1, this column gets 1.3/2.3 (about 57%) of the
                // row width left after the spacer. When no episode column is drawn, it takes the
                // whole width.
                Column(
                    modifier = Modifier
                        .weight(1.3f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    TVButton(
                        text = "Back",
                        onClick = onBack,
                        isPrimary = false,
                        icon = { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
                    )
                    Spacer(Modifier.height(16.dp))

                    // The badge appears only for a non-blank djName; orEmpty just satisfies the
                    // nullable type.
                    if (!movie.djName.isNullOrBlank()) {
                        Surface(shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp), color = flickaGold) {
                            Text(text = movie.djName.orEmpty(), modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Black)
                        }
                        Spacer(Modifier.height(10.dp))
                    }

                    // Screens narrower than 900 dp get the smaller title and line height.
                    Text(text = movie.title, color = Color.White, fontSize = if (widthMax < 900.dp) 28.sp else 36.sp, lineHeight = if (widthMax < 900.dp) 32.sp else 42.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(8.dp))

                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(movie.year, color = flickaSubText, fontSize = 13.sp)
                        Text("•", color = flickaSubText, fontSize = 13.sp)
                        Text(movie.quality, color = flickaGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text("•", color = flickaSubText, fontSize = 13.sp)
                        Text(if (movie.isSeries) "Series" else "Full Movie", color = flickaSubText, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(12.dp))

                    // A blank overview is replaced with fixed filler text. Short screens under 600
                    // dp show at most 3 lines instead of 5.
                    Text(
                        movie.overview.ifBlank { "Experience non-stop action and street entertainment translated into Sheng." },
                        color = flickaSubText,
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                        maxLines = if (heightMax < 600.dp) 3 else 5,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(20.dp))

                    // With no selection yet, the first episode stands in. It is null only when the
                    // episode list is empty.
                    val currentEpisode = state.selectedEpisode ?: state.episodes.firstOrNull()

                    // An episode counts as unlocked under any of the id forms it may have been stored with.
                    fun isIdUnlocked(id: String?) = !id.isNullOrBlank() && state.unlockedEpisodeIds.contains(id)
                    // This check is done inline here, while the episode list and the bundle count
                    // use viewModel.isEpisodeUnlocked. It matches the pass flag, the raw episode
                    // id, the id without a dj-/DJ- prefix, videoId, vidId, and four keys built
                    // from the trimmed, unprefixed movie id. For example, movie " dj-abc " with
                    // season 2, episode 3 tries "abc_3", "abc_ep_3", "abc_ep_2_3" and
                    // "abc_ep_1_3".
                    val entryUnlocked = if (currentEpisode == null) false else {
                        val cleanPrefix = movie.id.trim().removePrefix("dj-").removePrefix("DJ-")
                        state.isVipOrSeasonPass || 
                        state.unlockedEpisodeIds.contains(currentEpisode.id) || 
                        state.unlockedEpisodeIds.contains(currentEpisode.id.removePrefix("dj-").removePrefix("DJ-")) ||
                        isIdUnlocked(currentEpisode.videoId) || 
                        isIdUnlocked(currentEpisode.vidId) ||
                        state.unlockedEpisodeIds.contains("${cleanPrefix}_${currentEpisode.episodeNumber}") ||
                        state.unlockedEpisodeIds.contains("${cleanPrefix}_ep_${currentEpisode.episodeNumber}") ||
                        state.unlockedEpisodeIds.contains("${cleanPrefix}_ep_${currentEpisode.seasonNumber}_${currentEpisode.episodeNumber}") ||
                        state.unlockedEpisodeIds.contains("${cleanPrefix}_ep_1_${currentEpisode.episodeNumber}")
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        if (movie.isSeries) {
                            // When there are no episodes, currentEpisode is null, so this falls to
                            // the unlock button with its fixed "KES 10" label and a null episode
                            // id for checkout.
                            if (entryUnlocked && currentEpisode != null) {
                                TVButton(
                                    text = "Play ${currentEpisode.title}",
                                    onClick = { onPlayRequested(movie.id, "series", currentEpisode.id) },
                                    modifier = Modifier.focusRequester(initialPlayFocusRequester),
                                    isPrimary = true,
                                    icon = { Icon(Icons.Filled.PlayArrow, contentDescription = null) }
                                )
                            } else {
                                TVButton(
                                    text = if (currentEpisode != null) "Unlock ${currentEpisode.title} (KES ${currentEpisode.priceKes})" else "Unlock Episode (KES 10)",
                                    onClick = { viewModel.initiateCheckout(movie, currentEpisode?.id) },
                                    modifier = Modifier.focusRequester(initialPlayFocusRequester),
                                    isPrimary = true,
                                    icon = { Icon(Icons.Filled.Lock, contentDescription = null) }
                                )
                            }
                            // Counts the episodes the view model reports as locked; the bundle
                            // offer depends on this count.
                            val remainingLocked = state.episodes.filter {
                                !viewModel.isEpisodeUnlocked(movie.id, it, state.unlockedEpisodeIds)
                            }
                            // The bundle button appears only without a pass and with at least two
                            // locked episodes; a single locked episode is bought through the main
                            // button.
                            if (!state.isVipOrSeasonPass && remainingLocked.size > 1) {
                                // Each price is floored at 10 KES before summing. For example,
                                // prices 0, 15 and 8 give 10 + 15 + 10 = 35.
                                val bundlePrice = remainingLocked.sumOf { it.priceKes.coerceAtLeast(10) }
                                // When some episodes are already unlocked, the label offers only
                                // the remainder; otherwise it offers the full series. The price is
                                // the same locked-only sum in both cases.
                                val stockLabel = if (remainingLocked.size < state.episodes.size) {
                                    "Unlock Remaining ${remainingLocked.size} Eps · KES $bundlePrice"
                                } else {
                                    "Unlock Full Series (${state.episodes.size} Eps) · KES $bundlePrice"
                                }
                                // Buys the series pass rather than individual episodes; this
                                // button never takes initial focus.
                                TVButton(
                                    text = stockLabel,
                                    onClick = { viewModel.initiateSeriesPassCheckout(movie) },
                                    isPrimary = false,
                                    icon = { Icon(Icons.Filled.ShoppingCart, contentDescription = null) }
                                )
                            }
                        } else {
                            if (isAuthorized) {
                                // Resume is offered only past 5 seconds of saved progress. Minutes
                                // use integer division floored at 1: 6000 ms gives 0, shown as 1m,
                                // and 185000 ms gives 3m.
                                if (state.savedPositionMs > 5000L) {
                                    TVButton(
                                        text = "Resume (${(state.savedPositionMs / 60000).coerceAtLeast(1)}m)",
                                        onClick = { onPlayRequested(movie.id, "movie", "main") },
                                        modifier = Modifier.focusRequester(initialPlayFocusRequester),
                                        isPrimary = true,
                                        icon = { Icon(Icons.Filled.PlayArrow, contentDescription = null) }
                                    )
                                    // Differs from Resume only in passing "restart" instead of
                                    // "main" as the third argument.
                                    TVButton(
                                        text = "Restart",
                                        onClick = { onPlayRequested(movie.id, "movie", "restart") },
                                        isPrimary = false
                                    )
                                } else {
                                    TVButton(
                                        text = "Watch Movie",
                                        onClick = { onPlayRequested(movie.id, "movie", "main") },
                                        modifier = Modifier.focusRequester(initialPlayFocusRequester),
                                        isPrimary = true,
                                        icon = { Icon(Icons.Filled.PlayArrow, contentDescription = null) }
                                    )
                                }
                            } else {
                                // Movie checkout is started without an episode id; the label shows
                                // the movie's own price.
                                TVButton(
                                    text = "Unlock for KES ${movie.priceKes} (Phone QR)",
                                    onClick = { viewModel.initiateCheckout(movie) },
                                    modifier = Modifier.focusRequester(initialPlayFocusRequester),
                                    isPrimary = true,
                                    icon = { Icon(Icons.Filled.Lock, contentDescription = null) }
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.width(28.dp))

                // The episode column is drawn only for series with at least one episode; otherwise
                // the info column fills the row.
                if (movie.isSeries && state.episodes.isNotEmpty()) {
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("Episodes (${state.episodes.size})", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 10.dp))
                        LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Episode ids serve as list keys, so they must be unique within the
                            // list, because LazyColumn rejects duplicate keys.
                            items(state.episodes, key = { it.id }) { episode ->
                                val episodeIsUnlocked = viewModel.isEpisodeUnlocked(movie.id, episode, state.unlockedEpisodeIds)

                                // isCurrent compares only against the explicit selection, so no
                                // row is marked current while the header falls back to the first
                                // episode.
                                EpisodeRowItem(
                                    episode = episode,
                                    isUnlocked = episodeIsUnlocked,
                                    isCurrent = state.selectedEpisode?.id == episode.id,
                                    onClick = {
                                        if (episodeIsUnlocked) {
                                            // Selecting before playing or checking out keeps the
                                            // header button and selectedEpisode in step with the
                                            // clicked row.
                                            viewModel.selectEpisode(episode)
                                            onPlayRequested(movie.id, "series", episode.id)
                                        } else {
                                            viewModel.selectEpisode(episode)
                                            // A locked row starts checkout for that episode only.
                                            viewModel.initiateCheckout(movie, episode.id)
                                        }
                                    },
                                    onFocus = {
                                        viewModel.selectEpisode(episode)
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // The overlay shows while a checkout session exists. Tapping the dimmed area calls
            // dismissCheckout, with no ripple because indication is null.
            if (state.checkoutSession != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xDD000000))
                        .clickable(interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }, indication = null) { viewModel.dismissCheckout() },
                    contentAlignment = Alignment.Center
                ) {
                    // The card sits centred on the dim layer with a red border; payment details
                    // come from CheckoutPaymentContent.
                    Surface(
                        modifier = Modifier.padding(24.dp).clickable(enabled = false, onClick = {}),
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
                        color = Color(0xFF14141E),
                        border = androidx.compose.foundation.BorderStroke(2.dp, flickaRed)
                    ) {
                        // Receives the movie and a State from a second collection of the same
                        // uiState flow, rather than the already-read state value.
                        CheckoutPaymentContent(
                            movie = movie,
                            viewModel = viewModel,
                            uiState = viewModel.uiState.collectAsState()
                        )
                    }
                }
            }
        }
    }
}

/**
 * A focusable, clickable episode row. Focus enlarges it and recolours it, and also reports
 * selection through onFocus. Enter or D-pad centre on key-up, or a tap, calls onClick.
 */
@Composable
internal fun EpisodeRowItem(episode: EpisodeItem, isUnlocked: Boolean, isCurrent: Boolean, onClick: () -> Unit, onFocus: () -> Unit) {
    // A local focus flag that drives the scale, fill, border, number box and badge colour.
    var isFocused by remember { mutableStateOf(false) }
    // Focused rows zoom to 103% with an animated transition rather than a jump.
    val scale by animateFloatAsState(targetValue = if (isFocused) 1.03f else 1.0f, label = "epScale")

    // The trailing focusable() is the focus target, so onFocusChanged and onKeyEvent placed before
    // it observe its focus and receive key events while it is focused.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .scale(scale)
            .onFocusChanged {
                // Fires on every focus change; onFocus runs only on gaining focus, so D-pad
                // movement through the list changes the selected episode.
                isFocused = it.isFocused
                if (it.isFocused) onFocus()
            }
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .onKeyEvent {
                // Acts only on key-up of D-pad centre or Enter and returns true to consume it;
                // key-down and all other keys return false and propagate.
                if (it.type == KeyEventType.KeyUp && (it.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || it.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER)) {
                    onClick()
                    true
                } else {
                    false
                }
            }
            .clickable(interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }, indication = null) { onClick() }
            .focusable(),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
        color = when {
            // Focus outranks current: a focused current row uses the focus colours.
            isFocused -> Color(0xFF2E243A)
            isCurrent -> Color(0xFF221A28)
            else -> Color(0xFF141420)
        },
        border = androidx.compose.foundation.BorderStroke(
            width = if (isFocused) 2.5.dp else if (isCurrent) 1.5.dp else 1.dp,
            color = when {
                isFocused -> Color.White
                isCurrent -> flickaRed
                else -> Color(0xFF28283C)
            }
        )
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weight keeps the number box and text inside the space left beside the badge.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    modifier = Modifier.size(36.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp)).background(if (isFocused) flickaRed else Color(0xFF242436)),
                    contentAlignment = Alignment.Center
                ) {
                    // The episode number sits in a box that turns red while the row is focused.
                    Text("${episode.episodeNumber}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Long titles are cut to one line with an ellipsis.
                    Text(episode.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Unlocked rows show a gold streaming label; locked rows show the price.
                    Text(if (isUnlocked) "Ready to Stream · HD" else "KES ${episode.priceKes} · Swahili Dub", color = if (isUnlocked) flickaGold else flickaSubText, fontSize = 12.sp)
                }
            }
            // The badge turns red when focused whether or not the episode is unlocked; otherwise
            // it uses a green tint for unlocked and a dark red tint for locked.
            Surface(
                shape = androidx.compose.foundation.shape.RoundedCornerShape(6.dp),
                color = if (isUnlocked) {
                    if (isFocused) flickaRed else Color(0xFF1E3A24)
                } else {
                    if (isFocused) flickaRed else Color(0xFF2A1C20)
                }
            ) {
                // The badge receives the same unlock flag and episode the row uses.
                EpisodeStatusBadge(isUnlocked, episode)
            }
        }
    }
}
