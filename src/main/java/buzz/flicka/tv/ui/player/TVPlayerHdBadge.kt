/*
 * Renders a fixed "HD 1080p" label in bold 11sp gold text; having no parameters, it shows the same
 * text wherever used, padded 8dp sideways and 3dp vertically.
 */
package buzz.flicka.tv.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.tv.ui.theme.flickaGold

@Composable
internal fun TVPlayerHdBadge() {
    Text(
        "HD 1080p",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = flickaGold,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
