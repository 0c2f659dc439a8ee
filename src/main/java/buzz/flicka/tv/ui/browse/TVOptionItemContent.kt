/*
 * Draws one option row with the label on the left and, only for the selected option, a small red
 * dot on the right. Selection and focus both brighten and bolden the label, so a focused but
 * unselected row still stands out from the subdued rest. Focus arrives through a MutableState read
 * during composition, so a focus change recomposes the row without rebuilding this object.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import buzz.flicka.tv.ui.theme.flickaRed
import buzz.flicka.tv.ui.theme.flickaSubText

private class TVOptionItemContent(
    private val isSelected: Boolean,
    private val option: String,
    private val focused: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selected or focused gives white bold text; otherwise the subtext color at normal
            // weight.
            Text(
                text = option,
                color = if (isSelected || focused.value) Color.White else flickaSubText,
                fontSize = 14.sp,
                fontWeight = if (isSelected || focused.value) FontWeight.Bold else FontWeight.Normal,
            )

            // Only selection shows the dot; focus alone changes just the label.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(flickaRed),
                )
            }
        }
    }
}
