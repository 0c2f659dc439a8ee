/*
 * Shows a fixed set of four paid passes as cards in a horizontal row and runs the purchase flow
 * for whichever one the viewer picks. Picking a card stores it in selectedPlanForCheckout, and
 * that one state value both opens a dialog with a QR code and keys a LaunchedEffect that creates a
 * checkout session on the server and then polls it. The effect writes activeQrUrl and
 * paymentSuccess, which the dialog reads to redraw the QR and to switch to a confirmation view.
 * Clearing the selection, from the dialog or from the effect after success, cancels any polling
 * and resets both values.
 */
package buzz.flicka.tv.ui.plans

import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import buzz.flicka.tv.core.access.AccessControlRepository
import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.core.network.NetworkClient
import buzz.flicka.tv.core.network.TVCheckoutRequest
import buzz.flicka.tv.ui.common.generateQrCode
import buzz.flicka.tv.ui.theme.MontserratFont
import buzz.flicka.tv.ui.theme.flickaDark
import buzz.flicka.tv.ui.theme.flickaGold
import buzz.flicka.tv.ui.theme.flickaRed
import buzz.flicka.tv.ui.theme.flickaSubText
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun TVPlansScreen(onBack: () -> Unit) {
    // Remembered so the same repository instance survives recomposition; it supplies both the user
    // id placed in the URLs and the bearer token for the checkout call.
    val authRepo = remember { TVAuthRepository() }
    // Read again on every recomposition, not remembered; the effect below uses the value captured
    // in the composition that launched it, and it may be null when no user is active.
    val currentUserId = authRepo.getActiveUserId()

    // Built once per composition lifetime. Only priceKes is sent to the checkout request, while
    // price is display text, so the two must be kept in agreement by hand; ids are used as LazyRow
    // keys and as the planId query value.
    val plans = remember {
        listOf(
            PlanCardData(
                id = "pass_6h",
                title = "6-Hour Pass",
                price = "KES 20",
                duration = "6 Hours Access",
                priceKes = 20,
                features = listOf("Unlimited streaming", "Standard HD quality", "Instant M-Pesa activation")
            ),
            PlanCardData(
                id = "pass_24h",
                title = "24-Hour Pass",
                price = "KES 30",
                duration = "1 Full Day",
                priceKes = 30,
                extraLabel = "POPULAR",
                features = listOf("Full 24-hour access", "1080p Ultra HD", "Cross-device sync")
            ),
            PlanCardData(
                id = "pass_1w",
                title = "Weekly Pass",
                price = "KES 175",
                duration = "7 Days Access",
                priceKes = 175,
                features = listOf("7 days uninterrupted streaming", "1080p Ultra HD", "All catalogue films")
            ),
            PlanCardData(
                id = "vip_1m",
                title = "VIP All Access",
                price = "KES 450",
                duration = "30 Days Access",
                priceKes = 450,
                extraLabel = "BEST VALUE",
                features = listOf("30 days VIP streaming", "Highest 1080p bitrate", "Ad-free playback")
            )
        )
    }

    // Null means no dialog and no checkout in progress; any non-null plan both shows the dialog
    // and starts the effect below.
    var selectedPlanForCheckout by remember { mutableStateOf<PlanCardData?>(null) }
    // Starts empty so the dialog can tell that no URL has been built yet and fall back to a plain
    // one.
    var activeQrUrl by remember { mutableStateOf("") }
    // Flipped only by the polling loop, and reset each time the effect starts or clears, so a new
    // selection never opens already showing success.
    var paymentSuccess by remember { mutableStateOf(false) }

    // Keyed on the selected plan, so choosing another plan or clearing the selection cancels the
    // running coroutine, including its polling loop, and starts over.
    LaunchedEffect(selectedPlanForCheckout) {
        val plan = selectedPlanForCheckout
        // The null branch runs after dismissal and returns the dialog state to its starting
        // values.
        if (plan == null) {
            paymentSuccess = false
            activeQrUrl = ""
            return@LaunchedEffect
        }
        // First QR target, set before any network call, so the viewer has something to scan at
        // once; uid is left empty when there is no active user.
        activeQrUrl = "https://tvpay.example/checkout?type=subscription&planId=${plan.id}&uid=${currentUserId ?: ""}"
        paymentSuccess = false

        try {
            // A missing token is sent as an empty string, giving the header "Bearer " rather than
            // skipping the call.
            val token = authRepo.getIdToken() ?: ""
            // Any exception thrown here, or later outside the inner poll try, ends the effect
            // silently, leaving the first URL on screen with no polling.
            val initResponse = NetworkClient.apiService.createTVCheckout(
                "Bearer $token",
                TVCheckoutRequest(
                    plan.id,
                    plan.title,
                    "subscription",
                    plan.priceKes,
                    currentUserId
                )
            )
            // Both a success status and a body are needed; otherwise the effect ends without
            // polling, so the success view can never appear for this selection.
            if (initResponse.isSuccessful && initResponse.body() != null) {
                val checkout = initResponse.body()!!
                // Replaces the QR target with one that carries the session token, which changes
                // scanUrl in the dialog and redraws the code.
                activeQrUrl = "https://tvpay.example/checkout?type=subscription&planId=${plan.id}&tv_session=${checkout.sessionToken}&uid=${currentUserId ?: ""}"

                // Caps waiting at 100 polls of 3000 ms each, that is 300 s or five minutes, after
                // which the dialog stays on the QR view until closed.
                var polls = 0
                while (isActive && polls < 100) {
                    // The delay comes before each poll, so the first status check happens three
                    // seconds after the session is created.
                    delay(3000L)
                    polls++
                    try {
                        // A failed request or a thrown exception only uses up one of the 100
                        // attempts; the loop keeps polling.
                        val statusResponse = NetworkClient.apiService.pollTVCheckout(checkout.sessionToken)
                        if (statusResponse.isSuccessful) {
                            val sBody = statusResponse.body()
                            // Only the exact status string "completed" ends the loop; any other
                            // status or a null body means keep waiting.
                            if (sBody?.status == "completed") {
                                paymentSuccess = true
                                // Refresh local entitlements
                                if (currentUserId != null) {
                                    try {
                                        // A fresh repository per call; its return value is not
                                        // used here, and a failure is ignored, so the success view
                                        // still shows.
                                        AccessControlRepository().getEntitlementsFromWorker(currentUserId)
                                    } catch (e: Exception) {}
                                }
                                // Leaves the confirmation view visible for 2.5 s before the dialog
                                // closes itself.
                                delay(2500L)
                                // Clearing the key also triggers the null branch of this effect on
                                // restart, which resets paymentSuccess and activeQrUrl.
                                selectedPlanForCheckout = null
                                // Exits at once; the restart caused by the assignment above would
                                // otherwise cancel this coroutine only at its next suspension.
                                break
                            }
                        }
                    } catch (e: Exception) {}
                }
            }
        } catch (e: Exception) {}
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(flickaDark)
            .padding(horizontal = 48.dp, vertical = 32.dp)
    ) {
        // Header on top, and the plan row takes all remaining height through its weight.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Title Header
            Column {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = "Plans",
                        modifier = Modifier.size(28.dp),
                        tint = flickaGold
                    )
                    Text(
                        text = "Nimbo Streaming Passes & VIP Plans",
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                // Small gap separating the heading row from the instruction line.
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Select any pass to generate a direct checkout QR. Scan to open checkout on phone and pay via M-Pesa.",
                    fontSize = 14.sp,
                    color = flickaSubText
                )
            }

            // Plans Row
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keys come from plan ids, which must stay unique because LazyRow rejects
                // duplicate keys.
                items(plans.size, key = { plans[it].id }) { idx ->
                    val plan = plans[idx]
                    // Styling depends on these exact label strings. Any other non-empty label
                    // still gets a red badge but keeps the plain 1 dp border.
                    val isPopular = plan.extraLabel == "POPULAR"
                    val isBestValue = plan.extraLabel == "BEST VALUE"

                    // Fixed card size with SpaceBetween pushes the buy button to the bottom, so
                    // buttons line up across cards whatever the feature count.
                    Column(
                        modifier = Modifier
                            .width(260.dp)
                            .height(380.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                if (isBestValue) flickaGold.copy(alpha = 0.15f)
                                else Color.White.copy(alpha = 0.04f)
                            )
                            .border(
                                width = if (isBestValue || isPopular) 2.dp else 1.dp,
                                color = if (isBestValue) flickaGold else if (isPopular) flickaRed else Color.White.copy(alpha = 0.12f),
                                shape = RoundedCornerShape(16.dp)
                            )
                            .padding(24.dp),
                        verticalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Groups everything above the button so SpaceBetween treats it as one
                        // block.
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Status Label
                            if (plan.extraLabel.isNotEmpty()) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(if (isBestValue) flickaGold else flickaRed)
                                        .padding(horizontal = 8.dp, vertical = 4.dp)
                                ) {
                                    Text(
                                        text = plan.extraLabel,
                                        color = if (isBestValue) Color.Black else Color.White,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                            } else {
                                // Takes the badge's place on unlabelled cards so their titles sit
                                // at about the same height as on labelled ones.
                                Spacer(Modifier.height(22.dp))
                            }

                            Text(
                                text = plan.title,
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // BEST VALUE is the only card whose price is drawn in gold.
                            Text(
                                text = plan.price,
                                color = if (isBestValue) flickaGold else Color.White,
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Black
                            )
                            Text(
                                text = plan.duration,
                                color = flickaSubText,
                                fontSize = 13.sp
                            )

                            Spacer(Modifier.height(8.dp))
                            // Thin line between the price block and the feature list.
                            Divider(color = Color.White.copy(alpha = 0.15f))
                            Spacer(Modifier.height(8.dp))

                            // One check-marked row per feature, drawn in list order.
                            plan.features.forEach { feature ->
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Check,
                                        contentDescription = "Included",
                                        modifier = Modifier.size(14.dp),
                                        tint = if (isBestValue) flickaGold else Color.White
                                    )
                                    Text(
                                        text = feature,
                                        color = flickaSubText,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }

                        // Sets the selected plan, which opens the dialog and starts the checkout
                        // effect in the same step.
                        Button(
                            onClick = { selectedPlanForCheckout = plan },
                            modifier = Modifier.fillMaxWidth().height(46.dp),
                            shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                            colors = ButtonDefaults.colors(
                                focusedContainerColor = if (isBestValue) flickaGold else flickaRed,
                                contentColor = if (isBestValue) Color.Black else Color.White
                            )
                        ) {
                            Text(
                                text = "GET QR & BUY",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }

        // Payment QR Dialogue overlay
        if (selectedPlanForCheckout != null) {
            // Safe to unwrap: the enclosing check has just read the same state value as non-null.
            val plan = selectedPlanForCheckout!!
            // On the first composition after a selection the effect has not yet run, so
            // activeQrUrl is still empty and this plain URL without uid or session is drawn
            // briefly.
            val scanUrl = if (activeQrUrl.isNotEmpty()) activeQrUrl else "https://tvpay.example/checkout?type=subscription&planId=${plan.id}"

            // A dismiss request, such as the back key, clears the selection just like the cancel
            // button, so polling stops as well.
            Dialog(onDismissRequest = { selectedPlanForCheckout = null }) {
                Column(
                    modifier = Modifier
                        .width(360.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(flickaDark)
                        .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(16.dp))
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    Text(
                        text = "Checkout QR Code",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        fontFamily = MontserratFont
                    )

                    // Switches between the QR view and the confirmation view from the same dialog.
                    if (paymentSuccess) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(64.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFF4CAF50).copy(alpha = 0.15f))
                                    .border(1.5.dp, Color(0xFF4CAF50), CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(text = "✅", fontSize = 32.sp)
                            }
                            Text(
                                text = "Payment Received!",
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color.White
                            )
                            Text(
                                text = "Your all-access pass has been successfully migrated to your TV dashboard.",
                                fontSize = 13.sp,
                                color = flickaSubText,
                                textAlign = TextAlign.Center
                            )
                            Text(
                                text = "Closing overlay...",
                                fontSize = 11.sp,
                                color = flickaGold
                            )
                        }
                    } else {
                        Box(
                            modifier = Modifier
                                .size(220.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White)
                                .padding(12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The ImageView is made once by factory; update runs again when
                            // scanUrl changes, so the bitmap is regenerated when the session URL
                            // arrives.
                            AndroidView(
                                factory = { ctx ->
                                    ImageView(ctx).apply {
                                        // Keeps the whole code visible inside the padded white
                                        // square regardless of the bitmap's size.
                                        scaleType = ImageView.ScaleType.FIT_CENTER
                                    }
                                },
                                update = { img ->
                                    img.setImageBitmap(generateQrCode(scanUrl, 512))
                                },
                                modifier = Modifier.fillMaxSize()
                            )
                        }

                        Text(
                            text = "Scan QR code on your phone. Complete checkout to activate access immediately.",
                            fontSize = 12.sp,
                            color = flickaSubText,
                            textAlign = TextAlign.Center
                        )
                    }

                    // One button for both states: before payment it cancels checkout, after
                    // payment it closes early; either way clearing the selection stops the effect.
                    Button(
                        onClick = { selectedPlanForCheckout = null },
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = Color.White.copy(alpha = 0.1f),
                            contentColor = Color.White,
                            focusedContainerColor = if (paymentSuccess) flickaRed else Color.White,
                            focusedContentColor = if (paymentSuccess) Color.White else Color.Black
                        )
                    ) {
                        Text(if (paymentSuccess) "CLOSE OVERLAY" else "CANCEL TRANSACTION", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
