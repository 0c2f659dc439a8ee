/*
 * Renders a fixed bold white label at 18 sp with 8 dp horizontal and 2 dp vertical padding. It
 * takes no parameters and holds no state, so every call looks the same.
 */
package buzz.flicka.tv.ui.auth

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Small "TV" label on the sign-in screen */
@Composable
fun TvLabel() {
    Text(
        text = "TV",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
}
