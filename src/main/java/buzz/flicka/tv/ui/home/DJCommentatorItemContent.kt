/*
 * Draws one DJ commentator card in a lazy row, picked by index from a fixed list. The card keeps
 * its own focus flag. That flag drives an animated scale, the surface color and the border. A
 * click passes the card's DJItem to onDjClick, and DJCommentatorContent draws what sits inside the
 * card.
 */
package buzz.flicka.tv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import buzz.flicka.tv.data.model.DJItem

/**
 * Item content of the DJ commentators shelf: a focusable, clickable card that scales up when focused.
 */
class DJCommentatorItemContent(
    private val items: List<DJItem>,
    private val onDjClick: (DJItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from this same items list, because an index past its end throws.
        val dj = items[index]
        // Each card position keeps its own flag, which starts false, so only the focused card is
        // highlighted.
        val isFocused = remember { mutableStateOf(false) }
        // The scale eases between 1 and 1.08 instead of jumping, so a focused card grows by 8%.
        val scale by animateFloatAsState(if (isFocused.value) 1.08f else 1f)
        val focusChangeHandler: (FocusState) -> Unit = remember { { isFocused.value = it.isFocused } }
        val interactionSource = remember { MutableInteractionSource() }
        // Keyed on both onDjClick and dj, so a reused slot that now shows another DJ gets a new
        // handler and never reports the old DJ.
        val clickHandler: () -> Unit = remember(onDjClick, dj) { { onDjClick(dj) } }
        // onFocusChanged sits before clickable, the card's one focus stop, so it sees this card's
        // focus; indication is null, so scale, color and border carry the feedback.
        Surface(
            modifier = Modifier
                .scale(scale)
                .onFocusChanged(focusChangeHandler)
                .clickable(interactionSource = interactionSource, indication = null, onClick = clickHandler),
            shape = RoundedCornerShape(12.dp),
            color = if (isFocused.value) Color(0xFF2E1A22) else Color(0xFF141420),
            border = BorderStroke(if (isFocused.value) 2.5.dp else 1.dp, if (isFocused.value) Color.White else Color(0xFF28283C))
        ) {
            DJCommentatorContent(dj = dj)
        }
    }
}
