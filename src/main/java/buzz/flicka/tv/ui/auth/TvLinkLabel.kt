/*
 * Renders the phone sign-in link as fixed gold semibold text. The literal equals
 * TVSignInViewModel.REGISTER_URL, so a change to one needs the same change to the other.
 */
package buzz.flicka.tv.ui.auth

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.tv.ui.theme.flickaGold

/** Label showing the pairing URL on the TV sign-in screen */
@Composable
fun TvLinkLabel() {
    Text(
        text = "pairing.example/tv-link",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = flickaGold,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
