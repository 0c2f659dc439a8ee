/*
 * Holds two reusable composable lambdas for the TV home screen: a white play-arrow icon and a bold
 * white "See All →" label. Because each is stored as a val in an object, every caller gets the
 * same lambda instance instead of a new one per use.
 */
package buzz.flicka.tv.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object TVHomeScreenContents {
    /**
     * The "Play" content description is what accessibility services announce, since the icon
     * itself shows no text.
     */
    internal val playIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "Play",
            tint = Color.White,
        )
    }

    /**
     * The padding is set on the Text's own modifier, so it enlarges the label's bounds rather than
     * the space around it.
     */
    internal val seeAllText: @Composable () -> Unit = {
        Text(
            text = "See All →",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
