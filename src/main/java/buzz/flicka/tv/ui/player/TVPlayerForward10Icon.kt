/*
 * Shows the Material forward-ten icon in white with "+10s" as its screen-reader label; it takes no
 * parameters or input.
 */
package buzz.flicka.tv.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun TVPlayerForward10Icon() {
    Icon(
        Icons.Default.Forward10,
        contentDescription = "+10s",
        tint = Color.White
    )
}
