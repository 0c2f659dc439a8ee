/*
 * Builds the television home screen from a view model's state: a full-height hero banner, a stack
 * of horizontal shelves, and a connectivity banner laid over the top. TVHomeScreen reads the state
 * and the network status. It sizes every piece from the available width and height, then gives
 * each shelf its list and callbacks. Every click ends in onMovieSelected, onNavigate or the
 * optional progress callback. The section composables keep no data of their own beyond per-item
 * focus flags. They draw what they are given and report clicks upward. In the shelves,
 * onFocusChanged writes a remembered Boolean that the same item reads back to restyle itself.
 */
package buzz.flicka.tv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import buzz.flicka.tv.core.network.ConnectivityState
import buzz.flicka.tv.core.network.NetworkConnectivityObserver
import buzz.flicka.tv.data.model.DJItem
import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.data.model.WatchProgressItem
import buzz.flicka.tv.ui.common.TVButton
import buzz.flicka.tv.ui.common.TVMovieCard
import buzz.flicka.tv.ui.common.TVNavDestination
import buzz.flicka.tv.ui.common.TVNavHeader
import buzz.flicka.tv.ui.theme.flickaDark
import buzz.flicka.tv.ui.theme.flickaGold
import buzz.flicka.tv.ui.theme.flickaRed
import buzz.flicka.tv.ui.theme.flickaSubText
import coil.compose.AsyncImage

/**
 * All navigation leaves the screen through the two required callbacks. When onWatchProgressClick
 * is null, continue-watching clicks are turned into a MovieItem and sent through onMovieSelected
 * instead.
 */
@Composable
fun TVHomeScreen(
    onMovieSelected: (MovieItem) -> Unit,
    onNavigate: (TVNavDestination) -> Unit,
    onWatchProgressClick: ((WatchProgressItem) -> Unit)? = null,
    model: TVHomeViewModel = viewModel()
) {
    // Each change to the view model's state recomposes the screen, and the click lambda below is
    // rebuilt with it, so it always searches the lists from the latest composition.
    val uiState by model.uiState.collectAsState()
    val context = LocalContext.current
    // The observer is remembered, so one instance lives as long as this screen stays in
    // composition instead of a new one on each recomposition.
    val observer = remember { NetworkConnectivityObserver(context) }
    // Seeding with currentState() makes the first frame show the real network status instead of
    // waiting for the flow's first emission.
    val connectivity by observer.observe().collectAsState(initial = observer.currentState())

    // Resolves a continue-watching entry to something playable. For example, an entry with
    // contentId "abc", where no catalogue item has id, vidId or videoId equal to "abc", becomes a
    // new MovieItem that carries only that id, title, poster and series flag.
    val handleWatchProgressClick: (WatchProgressItem) -> Unit = { item ->
        if (onWatchProgressClick != null) {
            onWatchProgressClick(item)
        } else {
            // Only these three lists are searched, in this order. When the same content appears in
            // more than one, the copy from allMovies wins over djSeries, and djSeries wins over
            // trendingMovies.
            val allAvailable = uiState.allMovies + uiState.djSeries + uiState.trendingMovies
            // The entry's contentId is compared against each of the three identifier fields, and a
            // match on any one of them is enough.
            val matched = allAvailable.firstOrNull { it.id == item.contentId || it.vidId == item.contentId || it.videoId == item.contentId }
            // The fallback uses the poster for both thumbnail and imageUrl and copies isSeries
            // into isDJSeries. Every other MovieItem field keeps its default.
            val resolved = matched ?: MovieItem(
                id = item.contentId,
                title = item.title,
                thumbnail = item.poster,
                imageUrl = item.poster,
                isDJSeries = item.isSeries
            )
            onMovieSelected(resolved)
        }
    }

    // The outer Box is there so the connectivity banner, drawn after the content, sits on top of
    // it instead of pushing it down.
    Box(modifier = Modifier.fillMaxSize()) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(flickaDark)
        ) {
            // Sizes scale with the screen but are clamped. A 960dp-wide area gives 960 × 0.045 =
            // 43.2dp of side padding, inside the 24–48 range, while at 1920dp the raw 86.4dp is
            // clamped to 48dp.
            val sidePadding = (maxWidth * 0.045f).coerceIn(24.dp, 48.dp)
            // A 540dp-tall area gives 540 × 0.58 = 313.2dp, which is raised to the 360dp minimum.
            val bannerHeight = (maxHeight * 0.58f).coerceIn(360.dp, 520.dp)
            // Card width follows the same pattern: 960dp × 0.15 = 144dp is raised to 145dp, while
            // 1280dp gives 192dp unchanged.
            val movieCardWidth = (maxWidth * 0.15f).coerceIn(145.dp, 210.dp)
            // Cards keep a 2:3 ratio, so a 192dp card is 288dp tall. ContinueWatchingShelf applies
            // the same 1.5 factor on its own.
            val movieCardHeight = movieCardWidth * 1.5f

            // While loading, the whole list is replaced by a centred spinner, so no header or
            // shelf is composed until isLoading turns false.
            if (uiState.isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = flickaRed, modifier = Modifier.size(56.dp))
                }
            } else {
                // Shelves with empty lists are skipped entirely. The hero banner and the DJ shelf
                // are always added, even when their data is null or empty. The bottom padding
                // leaves room after the last shelf.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 60.dp)
                ) {
                    // 1. HERO BANNER DETAILS
                    item {
                        // onWatch does nothing when featuredMovie is null. The banner then shows
                        // only its gradients and the navigation header.
                        HeroBannerSection(
                            movie = uiState.featuredMovie,
                            height = bannerHeight,
                            horizontalPadding = sidePadding,
                            onWatch = { uiState.featuredMovie?.let(onMovieSelected) },
                            onNavigate = onNavigate
                        )
                    }

                    // 2. CONTINUE WATCHING
                    if (uiState.continueWatching.isNotEmpty()) {
                        item {
                            ContinueWatchingShelf(
                                list = uiState.continueWatching,
                                horizontalPadding = sidePadding,
                                cardWidth = movieCardWidth,
                                onClick = handleWatchProgressClick
                            )
                        }
                    }

                    // 3. NEW RELEASES
                    if (uiState.newReleases.isNotEmpty()) {
                        item {
                            // New Releases sends "See All" to CATEGORIES, whereas Trending Movies
                            // and All Movies both send it to MOVIES.
                            ShelfSection(
                                title = "New Releases",
                                list = uiState.newReleases,
                                horizontalPadding = sidePadding,
                                itemWidth = movieCardWidth,
                                itemHeight = movieCardHeight,
                                onItemClick = onMovieSelected,
                                onSeeAll = { onNavigate(TVNavDestination.CATEGORIES) }
                            )
                        }
                    }

                    // 4. TRENDING MOVIES
                    if (uiState.trendingMovies.isNotEmpty()) {
                        item {
                            ShelfSection(
                                title = "Trending Movies",
                                list = uiState.trendingMovies,
                                horizontalPadding = sidePadding,
                                itemWidth = movieCardWidth,
                                itemHeight = movieCardHeight,
                                onItemClick = onMovieSelected,
                                onSeeAll = { onNavigate(TVNavDestination.MOVIES) }
                            )
                        }
                    }

                    // 5. TOP KENYAN DJ COMMENTATORS SHELF
                    item {
                        // Every click on a DJ tile navigates to the DJS destination, whichever DJ
                        // was chosen.
                        DJCommentatorsShelf(
                            list = uiState.topDJs,
                            horizontalPadding = sidePadding,
                            onDjClick = { dj ->
                                onNavigate(TVNavDestination.DJS)
                            }
                        )
                    }

                    // 6. DJ & COMMENTATOR MOVIES
                    if (uiState.djMovies.isNotEmpty()) {
                        item {
                            ShelfSection(
                                title = "DJ & Commentator Movies",
                                list = uiState.djMovies,
                                horizontalPadding = sidePadding,
                                itemWidth = movieCardWidth,
                                itemHeight = movieCardHeight,
                                onItemClick = onMovieSelected,
                                onSeeAll = { onNavigate(TVNavDestination.DJS) }
                            )
                        }
                    }

                    // 7. DJ COMMENTATOR SERIES
                    if (uiState.djSeries.isNotEmpty()) {
                        item {
                            ShelfSection(
                                title = "Top Kenyan Comedy Skits & Series",
                                list = uiState.djSeries,
                                horizontalPadding = sidePadding,
                                itemWidth = movieCardWidth,
                                itemHeight = movieCardHeight,
                                onItemClick = onMovieSelected,
                                onSeeAll = { onNavigate(TVNavDestination.SERIES) }
                            )
                        }
                    }

                    // 8. ALL MOVIES
                    if (uiState.allMovies.isNotEmpty()) {
                        item {
                            ShelfSection(
                                title = "All Movies",
                                list = uiState.allMovies,
                                horizontalPadding = sidePadding,
                                itemWidth = movieCardWidth,
                                itemHeight = movieCardHeight,
                                onItemClick = onMovieSelected,
                                onSeeAll = { onNavigate(TVNavDestination.MOVIES) }
                            )
                        }
                    }
                }
            }
        }

        // Floating Connectivity Toast Banner
        if (connectivity == ConnectivityState.LOST || connectivity == ConnectivityState.RECONNECTING) {
            // The banner appears only for the LOST and RECONNECTING states, and any other state
            // removes it. Its colour and message both branch on RECONNECTING, with LOST taking the
            // other branch. align(TopCenter) works because this Row is a direct child of the outer
            // Box.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(if (connectivity == ConnectivityState.RECONNECTING) Color(0xFFE6A817) else Color(0xFFB71C1C))
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The same icon and the "Offline" description are used for both states; only the
                // colour and text differ.
                Icon(
                    imageVector = Icons.Default.WifiOff,
                    contentDescription = "Offline",
                    tint = Color.White,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (connectivity == ConnectivityState.RECONNECTING) "Reconnecting… Catalogue may be outdated" else "No internet connection — showing cached content",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Draws the hero area at a fixed height, layered in order. First comes an optional background
 * image, then two gradient overlays, then the navigation header. Only when a movie is present are
 * its details and watch button added at the bottom-left.
 */
@Composable
internal fun HeroBannerSection(
    movie: MovieItem?,
    height: Dp,
    horizontalPadding: Dp,
    onWatch: () -> Unit,
    onNavigate: (TVNavDestination) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
    ) {
        // Hero Background Image
        if (movie?.backdropPath != null || movie?.posterPath != null) {
            // backdropPath is preferred, and posterPath is used only when there is no backdrop.
            // The enclosing check keeps AsyncImage out of the tree when neither path exists.
            AsyncImage(
                model = movie?.backdropPath ?: movie?.posterPath,
                contentDescription = movie?.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }

        // Custom Linear Gradient Layers to blend into dark background
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xDD07070C),
                            Color(0x6607070C),
                            Color(0xDD07070C),
                            Color(0xFF07070C)
                        )
                    )
                )
        )

        // This second layer fades from the left edge to transparent on the right, darkening the
        // side where the details column sits. It draws over the vertical gradient because later
        // Box children draw on top.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xEE07070C),
                            Color(0xAA07070C),
                            Color.Transparent
                        )
                    )
                )
        )

        // Top Navigation HEADER Overlay
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding, vertical = 12.dp)) {
            // The header comes after both gradients so it draws above them. It is shown even when
            // movie is null.
            TVNavHeader(currentDestination = TVNavDestination.HOME, onNavigate = onNavigate)
        }

        // Featured Movie Details
        if (movie != null) {
            // The column is capped at 580dp wide so long text wraps instead of spanning the whole
            // banner. The title is cut at 2 lines and the overview at 3, each with an ellipsis.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = horizontalPadding, vertical = 24.dp)
                    .widthIn(max = 580.dp)
            ) {
                // DJ Commentator Badge
                if (!movie.djName.isNullOrBlank()) {
                    // The badge and the spacer after it are skipped together when djName is null
                    // or blank, so no gap is left above the title.
                    Surface(
                        color = flickaGold,
                        shape = RoundedCornerShape(4.dp)
                    ) {
                        Text(
                            text = "DJ: " + movie.djName,
                            color = Color.Black,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                }

                Text(
                    text = movie.title,
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                Spacer(Modifier.height(6.dp))

                // Metadata Pills / Rows
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = movie.year,
                        color = flickaSubText,
                        fontSize = 12.sp
                    )
                    Text(
                        text = "•",
                        color = flickaSubText,
                        fontSize = 12.sp
                    )
                    Text(
                        text = movie.quality,
                        color = flickaGold,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "•",
                        color = flickaSubText,
                        fontSize = 12.sp
                    )
                    Text(
                        text = if (movie.isSeries) "Series" else "Full Movie",
                        color = flickaSubText,
                        fontSize = 12.sp
                    )
                }

                Spacer(Modifier.height(8.dp))

                // A null, empty or whitespace-only overview falls back to the fixed promotional
                // line.
                Text(
                    text = movie.overview?.takeIf { it.isNotBlank() } 
                        ?: "Exclusive Kenyan street translated blockbuster streaming now in HD.",
                    color = flickaSubText,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )

                Spacer(Modifier.height(16.dp))

                // Action Buttons Row
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The label switches on isSeries. This button is the only element in the hero
                    // passed isFocusRequest = true.
                    TVButton(
                        text = if (movie.isSeries) "Watch Series" else "Watch Now",
                        onClick = onWatch,
                        isFocusRequest = true
                    ) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = null
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a titled row of movie cards. The optional onSeeAll decides whether a "See All" chip
 * appears next to the title.
 */
@Composable
internal fun ShelfSection(
    title: String,
    list: List<MovieItem>,
    horizontalPadding: Dp,
    itemWidth: Dp,
    itemHeight: Dp,
    onItemClick: (MovieItem) -> Unit,
    onSeeAll: (() -> Unit)? = null
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // Without onSeeAll the header row holds only the title, and SpaceBetween then leaves
            // it at the start.
            if (onSeeAll != null) {
                var isFocused by remember { mutableStateOf(false) }
                // The indication is disabled, so focus is shown only through the fill and border
                // colours. onFocusChanged comes before clickable so it observes that focus target.
                Surface(
                    color = if (isFocused) flickaRed else Color(0xFF1E1E2C),
                    shape = RoundedCornerShape(6.dp),
                    border = BorderStroke(1.dp, if (isFocused) Color.White else Color(0xFF333348)),
                    modifier = Modifier
                        .onFocusChanged { isFocused = it.isFocused }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onSeeAll
                        )
                ) {
                    Text(
                        text = "See All →",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
            }
        }

        // Using contentPadding instead of a padding modifier lets cards scroll into the side
        // margins, while the first card still lines up with the title.
        LazyRow(
            contentPadding = PaddingValues(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Keys must be unique within a LazyRow, so list must not contain duplicate ids. Only
            // the card whose id equals the first item's id gets isFocusRequest, which with unique
            // ids is exactly the first card.
            items(list, key = { it.id }) { movie ->
                val isFirst = list.firstOrNull()?.id == movie.id
                TVMovieCard(
                    movie = movie,
                    width = itemWidth,
                    height = itemHeight,
                    onClick = { onItemClick(movie) },
                    isFocusRequest = isFirst
                )
            }
        }
    }
}

/**
 * Shows a row of circular DJ portraits with name and role. Each tile grows and thickens its border
 * while focused.
 */
@Composable
internal fun DJCommentatorsShelf(
    list: List<DJItem>,
    horizontalPadding: Dp,
    onDjClick: (DJItem) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text(
            text = "Top Kenyan DJ Commentators",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = horizontalPadding, vertical = 8.dp)
        )

        LazyRow(
            contentPadding = PaddingValues(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Items are keyed by id, so ids must be unique. The remembered focus flag then stays
            // with its DJ if the list changes order.
            items(list, key = { it.id }) { dj ->
                var isFocused by remember { mutableStateOf(false) }
                // The scale animates between 1.0 and 1.05 on each focus change instead of jumping.
                val scaleValue by animateFloatAsState(if (isFocused) 1.05f else 1f)

                // scale affects only drawing, not layout, so neighbours never move. A focused
                // 150dp tile draws at 157.5dp, spilling 3.75dp past each side, which stays within
                // the 16dp gap.
                Column(
                    modifier = Modifier
                        .width(150.dp)
                        .scale(scaleValue)
                        .onFocusChanged { isFocused = it.isFocused }
                        .clickable { onDjClick(dj) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Circular Profile with gradient glow
                    Box(
                        modifier = Modifier.size(110.dp)
                    ) {
                        // The border is applied before the padding, so the image sits 4dp inside
                        // the gradient ring. The ring is 3dp wide when focused and 1dp otherwise.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .border(
                                    width = if (isFocused) 3.dp else 1.dp,
                                    brush = Brush.linearGradient(
                                        listOf(flickaRed, flickaGold)
                                    ),
                                    shape = CircleShape
                                )
                                .padding(4.dp)
                        ) {
                            AsyncImage(
                                model = dj.imageUrl,
                                contentDescription = dj.name,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(CircleShape)
                            )
                        }
                    }

                    Spacer(Modifier.height(10.dp))

                    Text(
                        text = dj.name,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    Text(
                        text = dj.role,
                        color = flickaGold,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Draws the continue-watching row. Each card gets a progress bar and, for series, an episode
 * label.
 */
@Composable
internal fun ContinueWatchingShelf(
    list: List<WatchProgressItem>,
    horizontalPadding: Dp,
    cardWidth: Dp,
    onClick: (WatchProgressItem) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text(
            text = "Continue Watching",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = horizontalPadding, vertical = 8.dp)
        )

        LazyRow(
            contentPadding = PaddingValues(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Keyed by contentId, so each entry needs a distinct contentId. The first entry gets
            // isFocusRequest in the same way as in ShelfSection.
            items(list, key = { it.contentId }) { progressItem ->
                val isFirst = list.firstOrNull()?.contentId == progressItem.contentId
                // The 1.5 factor matches the card height used by the other shelves, so this row
                // lines up with them.
                val cardH = cardWidth * 1.5f
                TVMovieCard(
                    width = cardWidth,
                    height = cardH,
                    posterUrl = progressItem.poster,
                    title = progressItem.title,
                    subtitle = if (progressItem.isSeries) "TV Series" else "Movie",
                    onClick = { onClick(progressItem) },
                    isFocusRequest = isFirst
                ) {
                    // Watch Progress Bar Overlay
                    val progress = progressItem.progress
                    // Progress may arrive as a fraction or as a percentage. Values up to 1.0 are
                    // used as they are, and larger ones are divided by 100. For example, 0.4 stays
                    // 0.4 and 40 becomes 0.4, while exactly 1 is read as a full bar, not as 1
                    // percent.
                    val safeProg = if (progress <= 1.0) progress.toFloat() else (progress / 100f).toFloat()
                    
                    // align(Alignment.BottomStart) needs a BoxScope, so this content is laid out
                    // in a box inside the card and pinned to its bottom edge.
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .padding(bottom = 4.dp)
                    ) {
                         // The grey track is centred, 88% of the card width and 3dp high.
                         Box(
                            modifier = Modifier
                                .fillMaxWidth(0.88f)
                                .align(Alignment.CenterHorizontally)
                                .height(3.dp)
                                .background(Color.DarkGray)
                        ) {
                            // fillMaxWidth sets the fill to the clamped share of the track's
                            // width. fillMaxSize then only fills the 3dp height, because the width
                            // is already fixed. The clamp keeps values below 0 or above 100
                            // percent inside the track.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(safeProg.coerceIn(0f, 1f))
                                    .fillMaxSize()
                                    .background(flickaRed)
                            )
                        }

                        // Episode info pills
                        if (progressItem.isSeries && progressItem.currentEpisodeTitle != null) {
                            // The label appears only for series entries that carry a
                            // currentEpisodeTitle. Movies, and series without one, show just the
                            // bar.
                            Row(
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Surface(
                                    color = Color(0xFF3B82F6),
                                    shape = RoundedCornerShape(2.dp)
                                ) {
                                    Text(
                                        text = progressItem.currentEpisodeTitle,
                                        color = Color.White,
                                        fontSize = 8.sp,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
