package buzz.flicka.tv.ui.detail

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.tv.data.model.EpisodeItem

/** The badge at the end of an episode row: PLAY when unlocked, else its price. */
@Composable
fun EpisodeStatusBadge(isUnlocked: Boolean, episode: EpisodeItem) {
    Text(
        if (isUnlocked) "PLAY" else "KES ${episode.priceKes}",
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
    )
}
