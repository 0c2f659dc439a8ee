/*
 * Shows the Material replay-ten icon in white with "-10s" as its screen-reader label; it takes no
 * parameters or input.
 */
package buzz.flicka.tv.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun TVPlayerReplay10Icon() {
    Icon(
        Icons.Default.Replay10,
        contentDescription = "-10s",
        tint = Color.White
    )
}
