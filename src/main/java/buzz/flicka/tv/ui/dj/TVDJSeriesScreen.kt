/*
 * Shows a TV screen of series from CatalogueRepository, with a horizontal row of DJ filter chips
 * above an adaptive grid of cards. The composable collects the repository's seriesFlow into
 * remembered state, removing duplicate ids, and calls getSeries instead when an emission is empty.
 * The chosen DJ id is local state that drives both the filtered list and the title above the grid.
 * Paddings and card sizes come from the available width and height. A card click hands its item to
 * onMovieSelected, and the header sends navigation through onNavigate.
 */
package buzz.flicka.tv.ui.dj

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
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
import buzz.flicka.tv.ui.theme.flickaGold
import buzz.flicka.tv.ui.theme.flickaRed
import buzz.flicka.tv.ui.theme.flickaSubText

@Composable
fun TVDJSeriesScreen(
    onMovieSelected: (MovieItem) -> Unit,
    onNavigate: (TVNavDestination) -> Unit
) {
    // The repository is remembered, so recompositions reuse one instance and the collector below
    // keeps reading from the same object.
    val catalogueRepository = remember { CatalogueRepository() }
    // Holds the deduplicated catalogue and starts empty, so the filtered list and the title count
    // read zero until the first emission is handled.
    var allSeries by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // Starts true and is set false by the first emission, empty or not; nothing sets it back to
    // true afterwards.
    var isLoading by remember { mutableStateOf(true) }
    // Null means no DJ filter; otherwise it holds the id of the chosen DJ from getDJS.
    var selectedDjId by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
    // when it leaves; each emission replaces the whole list.
    LaunchedEffect(Unit) {
        // Subscribe to the live seriesFlow so the catalogue updates automatically
        catalogueRepository.seriesFlow.collect { series ->
            if (series.isNotEmpty()) {
                // distinctBy keeps the first item for each id, which matters because the grid uses
                // ids as lazy keys and a lazy list throws on duplicate keys.
                allSeries = series.distinctBy { it.id }
                isLoading = false
            } else {
                // Fallback fetch if the flow emits an empty list
                allSeries = catalogueRepository.getSeries().distinctBy { it.id }
                isLoading = false
            }
        }
    }

    // This is not remembered and runs on every recomposition; both the chip labels and the chip
    // keys read from it.
    val djs = CatalogueRepository.getDJS()
    // Recomputed only when the list or the selection changes. An item matches when its djId equals
    // the selection, its id starts with it, or its djName contains the selection without a leading
    // "dj-", all ignoring case; for "dj-ice", the djId "DJ-ICE", the id "dj-ice-12" and the djName
    // "VJ Ice" each match.
    val filteredSeries = remember(allSeries, selectedDjId) {
        if (selectedDjId == null) allSeries
        else allSeries.filter { item ->
            item.djId.equals(selectedDjId, ignoreCase = true) ||
            item.id.startsWith(selectedDjId!!, ignoreCase = true) ||
            (item.djName?.contains(selectedDjId!!.removePrefix("dj-"), ignoreCase = true) == true)
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(flickaDark)) {
        // At 1280 dp wide, 4.5% is 57.6 dp and is clamped to 48 dp; at 960 dp it is 43.2 dp and
        // kept.
        val hPadding    = (maxWidth  * 0.045f).coerceIn(24.dp, 48.dp)
        val vPadding    = (maxHeight * 0.040f).coerceIn(16.dp, 36.dp)
        // ── Dynamic Grid Sizing ──
        val cardWidth   = (maxWidth  * 0.14f).coerceIn(140.dp, 200.dp)
        val cardHeight  = cardWidth * 1.5f

        Column(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = hPadding, vertical = vPadding)
        ) {
        // Passing DJ_SERIES marks this screen as the current destination in the header.
        TVNavHeader(currentDestination = TVNavDestination.DJ_SERIES, onNavigate = onNavigate)

        Spacer(modifier = Modifier.height(14.dp))

        // DJ Filter Row
        LazyRow(
            contentPadding = PaddingValues(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // "All" Option
            item {
                // Focus state is held in the item's own scope, so it starts false again if the
                // chip leaves composition and comes back while scrolling.
                var isAllFocused by remember { mutableStateOf(false) }
                // The focused chip grows by 8%, animated both ways.
                val scale by animateFloatAsState(targetValue = if (isAllFocused) 1.08f else 1f)

                // onFocusChanged sits before clickable so it sees this chip's own focus. clickable
                // is the chip's one focus stop, so the D-pad reaches it and CENTER selects it, and a
                // null indication leaves the scale and colours as the only feedback.
                Surface(
                    modifier = Modifier
                        .scale(scale)
                        .onFocusChanged { isAllFocused = it.isFocused }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { selectedDjId = null }
                        ),
                    shape = RoundedCornerShape(8.dp),
                    color = when {
                        // Focus outranks selection in colour, border and text, so a selected chip
                        // turns red while focused and dark rose otherwise.
                        isAllFocused -> flickaRed
                        selectedDjId == null -> Color(0xFF2E1A22)
                        else -> Color(0xFF141420)
                    },
                    border = BorderStroke(
                        if (isAllFocused) 2.dp else if (selectedDjId == null) 1.5.dp else 1.dp,
                        if (isAllFocused) Color.White else if (selectedDjId == null) flickaRed else Color(0xFF28283C)
                    )
                ) {
                        Text(
                            text       = "All DJs",
                            modifier   = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                            color      = if (selectedDjId == null || isAllFocused) Color.White else flickaSubText,
                        fontSize   = 13.sp,
                        fontWeight = if (selectedDjId == null || isAllFocused) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }

            // Dynamic DJ filters
            items(djs.size, key = { djs[it].id }) { index ->
                val dj = djs[index]
                // Captured when the chip composes, so a click on the already selected DJ clears
                // the filter back to All, and a click on any other DJ selects that DJ.
                val isSelected = selectedDjId == dj.id
                var isDjFocused by remember { mutableStateOf(false) }
                val scale by animateFloatAsState(targetValue = if (isDjFocused) 1.08f else 1f)

                // Same modifier order as the All chip: focus is observed before clickable, which
                // is the chip's single focus stop.
                Surface(
                    modifier = Modifier
                        .scale(scale)
                        .onFocusChanged { isDjFocused = it.isFocused }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {
                                selectedDjId = if (isSelected) null else dj.id
                            }
                        ),
                    shape = RoundedCornerShape(8.dp),
                    color = when {
                        isDjFocused -> flickaRed
                        isSelected -> Color(0xFF2E1A22)
                        else -> Color(0xFF141420)
                    },
                    border = BorderStroke(
                        if (isDjFocused) 2.dp else if (isSelected) 1.5.dp else 1.dp,
                        if (isDjFocused) Color.White else if (isSelected) flickaRed else Color(0xFF28283C)
                    )
                ) {
                    // Text is white and bold when the chip is either focused or selected, and
                    // dimmed otherwise.
                    Text(
                        text = dj.name,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                        color = if (isDjFocused) Color.White else if (isSelected) Color.White else flickaSubText,
                        fontSize = 13.sp,
                        fontWeight = if (isDjFocused || isSelected) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }
        }

        // Selected DJ Summary title
        val activeDjName = selectedDjId?.removePrefix("dj-")?.let { name ->
            name.replaceFirstChar { it.uppercase() }
        } ?: "All"

        // The label drops a leading "dj-" and capitalises the first letter, so "dj-ice" shows as
        // "Ice" and no selection shows "All"; the count follows filteredSeries and reads 0 while
        // loading.
        Text(
            text = "$activeDjName Translated Series (${filteredSeries.size} titles)",
            modifier = Modifier.padding(vertical = 8.dp),
            color = flickaGold,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )

        // Loading is checked first, so the empty message cannot appear before the first emission
        // is handled.
        if (isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = flickaRed)
            }
        } else if (filteredSeries.isEmpty()) {
            // Shown after loading whenever the filter leaves nothing, including when the whole
            // catalogue is empty.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No translated series found for this DJ", color = flickaSubText, fontSize = 16.sp)
            }
        } else {
            // Adaptive cells fit as many columns of at least cardWidth as the width allows and
            // stretch them to fill the row, while each card is still given cardWidth itself.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(cardWidth),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Keys are item ids, which the distinctBy on load makes unique within the list.
                items(filteredSeries.size, key = { filteredSeries[it].id }) { index ->
                    val item = filteredSeries[index]
                    // A click forwards this card's item unchanged to onMovieSelected.
                    TVMovieCard(
                        movie = item,
                        onClick = { onMovieSelected(item) },
                        width = cardWidth,
                        height = cardHeight
                    )
                }
            }
        }
        } // Close inner Column
    } // Close BoxWithConstraints
}
