/*
 * Draws the back arrow, mirrored for right-to-left layouts, tinted white with "Back" as its
 * accessibility label; it handles no clicks.
 */
package buzz.flicka.tv.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun TVPlayerBackIcon() {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}
