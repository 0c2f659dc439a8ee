/*
 * Renders the checkout payment screen: a price heading, the content title, scan instructions, a QR
 * code for the checkout URL, a waiting indicator and a cancel button. Price, title and session are
 * read from the current uiState value on each recomposition. Cancelling goes back through the view
 * model.
 */
package buzz.flicka.tv.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.ui.common.QRCodeImage
import buzz.flicka.tv.ui.common.TVButton
import buzz.flicka.tv.ui.theme.flickaGold
import buzz.flicka.tv.ui.theme.flickaSubText

@Composable
internal fun CheckoutPaymentContent(
    movie: MovieItem,
    viewModel: TVDetailViewModel,
    uiState: State<TVDetailUiState>
) {
    val checkoutPrice = uiState.value.checkoutPriceKes
    val checkoutContentTitle = uiState.value.checkoutTitle
    // Falls back to the movie's own title when the state has no checkout title. For example, a
    // null checkoutTitle shows movie.title.
    val displayTitle = checkoutContentTitle ?: movie.title
    Column(
        modifier = Modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Scan to Pay KES $checkoutPrice",
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
            color = Color.White
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            displayTitle,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = flickaGold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "Scan with your phone camera to complete M-Pesa / Card " +
                "checkout.\nYour TV will unlock automatically once paid.",
            color = flickaSubText,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(20.dp))
        // Requires checkoutSession to be non-null whenever this composable is shown; otherwise the
        // !! throws a NullPointerException. The QR image is given the session's checkoutUrl.
        QRCodeImage(
            url = uiState.value.checkoutSession!!.checkoutUrl,
            sizeDp = 200.dp
        )
        Spacer(modifier = Modifier.height(18.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // No progress value is passed, so the indicator spins indeterminately. It only shows a
            // waiting state and tracks no payment itself.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = flickaGold,
                strokeWidth = 2.dp
            )
            Text("Listening for M-Pesa confirmation...", color = flickaGold, fontSize = 13.sp)
        }
        Spacer(modifier = Modifier.height(20.dp))
        // Both closing and cancelling use the same action, viewModel.dismissCheckout().
        TVButton("Close / Cancel", { viewModel.dismissCheckout() }, isFocusRequest = true)
    }
}
