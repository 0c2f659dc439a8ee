/*
 * Draws a vertical side rail for TV that widens from 72 dp to 224 dp while focus is anywhere
 * inside it, showing a brand header, one chip per TVNavDestination and a version label. Focus
 * drives navigation: a chip that gains focus records its destination as pending, and an effect
 * keyed on that value waits 100 ms before calling onNavigate, so quick d-pad moves across chips
 * navigate only to the chip where focus stops. Clicking a chip navigates at once. When focus
 * enters the chip group, a shared FocusRequester sends it to the chip for currentDestination.
 */
package buzz.flicka.tv.ui.common

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import buzz.flicka.tv.BuildConfig
import buzz.flicka.tv.ui.theme.FlickaRed

import kotlinx.coroutines.delay

@Composable
fun TVNavRail(
    currentDestination: TVNavDestination,
    onNavigate: (TVNavDestination) -> Unit,
    modifier: Modifier = Modifier
) {
    // True while this rail or any chip in it holds focus; it sets the width, colours, alignment
    // and whether labels and version text are shown.
    var railFocused by remember { mutableStateOf(false) }
    // Holds the last destination a chip gained focus on or was clicked; it stays null until then,
    // and setting it to the value it already holds does not restart the effect below.
    var pendingNavDestination by remember { mutableStateOf<TVNavDestination?>(null) }
    // Attached only to the chip matching currentDestination; because every enum value gets a chip,
    // exactly one chip carries it when focus enters the group.
    val selectedChip = remember { FocusRequester() }

    // Auto-navigate with a short delay when d-pad landing on a new sidebar destination.
    // This restarts if focus lands on another destination before the delay completes.
    LaunchedEffect(pendingNavDestination) {
        // On first composition nothing is pending, so the effect ends without navigating.
        val dest = pendingNavDestination ?: return@LaunchedEffect
        // Entering the rail moves focus to the selected chip, which sets pending to
        // currentDestination; this check stops that entry from causing a navigation.
        if (dest != currentDestination) {
            // A change of key cancels this wait: moving focus from chip A to B to C within 100 ms
            // navigates only to C.
            delay(100)
            onNavigate(dest)
        }
    }

    // Collapsed width is 72 dp and expanded width is 224 dp; the value below animates between
    // them.
    val targetWidth = if (railFocused) 224.dp else 72.dp
    val animatedWidth by animateDpAsState(targetValue = targetWidth, label = "RailWidth")

    // The expanded background is more opaque than the collapsed one, so content under the wider
    // rail is hidden more.
    val bgColor = if (railFocused) Color(0xF80B0B14) else Color(0xDD07070C)
    val borderColor = if (railFocused) Color(0xFF28283C) else Color(0x40202030)

    // zIndex keeps the rail above content it overlaps, and hasFocus is true when focus is on any
    // chip, not only on the Surface itself.
    Surface(
        modifier = modifier
            .width(animatedWidth)
            .fillMaxHeight()
            .zIndex(100f) // Keep on top of content
            .onFocusChanged { railFocused = it.hasFocus },
        color = bgColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        // SpaceBetween puts the header at the top and the version text at the bottom, and the
        // weighted chip column fills the space between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = if (railFocused) Alignment.Start else Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier.padding(bottom = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = if (railFocused) Alignment.Start else Alignment.CenterHorizontally
            ) {
                // Brand logo wordmark (compact header)
                Row(
                    modifier = Modifier.padding(start = if (railFocused) 8.dp else 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // 'F' brand icon
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(FlickaRed),
                        contentAlignment = Alignment.Center
                    ) {
                        // The square "F" badge stays visible in both widths; only the wordmark
                        // beside it depends on focus.
                        Text("F", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    }
                    // The wordmark is added only when expanded, since it does not fit in 72 dp.
                    if (railFocused) {
                        Text(
                            "FLICKA TV",
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.sp
                        )
                    }
                }
            }

            // Navigation Items column center
            // Focus entering the chips goes to the selected one.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .focusProperties { onEnter = { selectedChip.requestFocus() } }
                    .focusGroup(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Chips appear in enum declaration order, and the per-chip remember calls below
                // depend on that order staying fixed.
                TVNavDestination.values().forEach { destinationItem ->
                    val isSelected = destinationItem == currentDestination
                    // Each chip tracks its own focus separately from railFocused, which covers the
                    // whole rail.
                    var isChipFocused by remember { mutableStateOf(false) }

                    val chipShape = RoundedCornerShape(10.dp)
                    // Focus wins over selection: a focused chip is red whether or not it is
                    // selected, and a selected chip gets a slightly lighter tint when the rail is
                    // expanded.
                    val chipBgColor = when {
                        isChipFocused -> FlickaRed
                        isSelected && railFocused -> Color(0xFF28141C)
                        isSelected -> Color(0xFF200F15)
                        else -> Color.Transparent
                    }
                    // The white border marks the focused chip; a selected chip without focus keeps
                    // a faint red outline.
                    val chipBorderColor = when {
                        isChipFocused -> Color.White
                        isSelected -> FlickaRed.copy(alpha = 0.6f)
                        else -> Color.Transparent
                    }

                    // Remembered per destination so the same lambda is kept across recompositions;
                    // losing focus clears only the chip's own flag and leaves pending unchanged.
                    val onChipFocusChanged = remember(destinationItem) {
                        { state: FocusState ->
                            isChipFocused = state.isFocused
                            if (state.isFocused) {
                                pendingNavDestination = destinationItem
                            }
                        }
                    }
                    val chipInteraction = remember { MutableInteractionSource() }
                    // A click calls onNavigate at once instead of waiting for the delayed effect,
                    // and still records the destination as pending.
                    val chipOnClick = remember(destinationItem, onNavigate) {
                        {
                            pendingNavDestination = destinationItem
                            onNavigate(destinationItem)
                        }
                    }

                    // onFocusChanged sits before focusable so it sees this chip's focus state, and
                    // indication is null, so chips show no ripple and give feedback only through
                    // colour.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .then(if (isSelected) Modifier.focusRequester(selectedChip) else Modifier)
                            .onFocusChanged(onChipFocusChanged)
                            .focusable()
                            .clickable(interactionSource = chipInteraction, indication = null, onClick = chipOnClick),
                        shape = chipShape,
                        color = chipBgColor,
                        border = BorderStroke(1.dp, chipBorderColor)
                    ) {
                        // The row takes the rail state so it can hide labels when the rail is
                        // collapsed.
                        TVNavRailDestinationContent(railFocused, destinationItem, isSelected, isChipFocused)
                    }
                }
            }

            // Bottom Version text
            if (railFocused) {
                // The build's version name is shown only while expanded, at the bottom of the
                // rail.
                Text(
                    "v${BuildConfig.VERSION_NAME}",
                    color = Color(0xFF555566),
                    fontSize = 10.sp,
                    modifier = Modifier.padding(start = 12.dp, bottom = 4.dp)
                )
            }
        }
    }
}

/**
 * Lays out a chip's row: a thin pill that is white when focused, red when only selected and
 * otherwise transparent, then the icon, then the label.
 */
@Composable
private fun TVNavRailDestinationContent(railFocused: Boolean, destination: TVNavDestination, isSelected: Boolean, isChipFocused: Boolean) {
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tiny pill indicator span
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(16.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (isSelected || isChipFocused) (if (isChipFocused) Color.White else FlickaRed) else Color.Transparent)
        )

        // The icon is always drawn, so a collapsed chip shows just the pill and the icon.
        Text(
            text = destination.icon,
            color = if (isChipFocused) Color.White else Color(0xFFBBBBB7),
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold
        )

        // The label is added only when expanded and is kept to one line so the 44 dp chip height
        // holds.
        if (railFocused) {
            Text(
                text = destination.label,
                color = if (isChipFocused) Color.White else Color(0xFFE3E3DF),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}
