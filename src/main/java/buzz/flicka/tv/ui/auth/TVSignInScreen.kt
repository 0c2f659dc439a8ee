/*
 * Draws a full-screen TV sign-in page that pairs the device through a phone. The left column holds
 * branding, instructions, the registration address and two buttons, and the right column changes
 * with the view model's current sign-in state. TVSignInScreen collects model.state as Compose
 * state, and each new value both redraws the right column and restarts a LaunchedEffect that calls
 * onSignedIn once the state is SignedIn. "Refresh Code" and "Retry" both call createPairingSession
 * on the same model, so any state they cause comes back through that one flow. Browsing as a guest
 * skips the model and goes straight to onContinueAsGuest.
 */
package buzz.flicka.tv.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import buzz.flicka.tv.ui.common.TVButton
import buzz.flicka.tv.ui.theme.flickaRed
import buzz.flicka.tv.ui.theme.flickaSubText

/**
 * By default, model comes from viewModel(), which is scoped to the current ViewModelStoreOwner, so
 * recompositions reuse one instance instead of starting a new pairing flow. A caller may pass its
 * own instance.
 */
@Composable
fun TVSignInScreen(
    onSignedIn: () -> Unit,
    onContinueAsGuest: () -> Unit,
    model: TVSignInViewModel = viewModel(),
) {
    // Reading state through the getValue delegate subscribes this composable, so every value
    // emitted by model.state triggers recomposition of the parts that read it.
    val state by model.state.collectAsState()

    // Navigate away when signed in
    LaunchedEffect(state) {
        // The effect is keyed on state, so it restarts only when state changes to a value that is
        // not equal to the previous one. onSignedIn is therefore called once per move into
        // SignedIn, not on every recomposition.
        if (state is SignInState.SignedIn) onSignedIn()
    }

    // BoxWithConstraints exposes maxWidth and maxHeight so the outer padding can scale with the
    // screen size instead of being fixed.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(listOf(Color(0xFF07070C), Color(0xFF14070A), Color(0xFF07070C)))
            ),
    ) {
        // Padding is 4.5% of each dimension, clamped to a range. For example, 960dp wide gives
        // 43.2dp horizontal padding, which is within 24 to 48dp. 2000dp wide gives 90dp, which is
        // clamped to 48dp. 540dp high gives 24.3dp vertical padding.
        val pad = (maxWidth * 0.045f).coerceIn(24.dp, 48.dp)
        val vPad = (maxHeight * 0.045f).coerceIn(20.dp, 40.dp)

        // The two columns carry weights 1.2 and 1.0, so together they use the whole row width. The
        // left column gets about 55% of it and the right about 45%, leaving nothing for
        // SpaceBetween to spread out.
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = pad, vertical = vPad),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // ── Left column: instructions ──────────────
            Column(
                modifier = Modifier
                    .weight(1.2f)
                    .padding(end = 36.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                // Logo
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "FLICKA",
                        color = flickaRed,
                        fontSize = 38.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFF222230),
                    ) {
                        Text("TV", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
                    }
                }

                Spacer(Modifier.height(20.dp))

                Text(
                    "Sign in using your phone",
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(14.dp))
                // The embedded newline keeps the two instruction sentences on separate lines no
                // matter how wide the column is.
                Text(
                    "No typing with your TV remote needed.\nScan the QR code with your phone camera or visit:",
                    color = flickaSubText,
                    fontSize = 16.sp,
                    lineHeight = 22.sp,
                )
                Spacer(Modifier.height(8.dp))
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFF181824),
                ) {
                    // REGISTER_URL is read from the view model's companion, so the text shown here
                    // always matches the address the model defines.
                    Text(
                        TVSignInViewModel.REGISTER_URL,
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }

                Spacer(Modifier.height(32.dp))

                // Action buttons
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Only this navigation callback runs, and the view model's state is not
                    // touched.
                    TVButton(text = "Browse as Guest", onClick = onContinueAsGuest, isPrimary = false)
                    // This requests a new pairing session. The screen does not change anything
                    // itself, and whatever state the model emits next reaches the right column
                    // through the collected flow.
                    TVButton(text = "Refresh Code", onClick = { model.createPairingSession() }, isPrimary = true)
                }
            }

            // ── Right column: QR code ────────────────────────
            Column(
                modifier = Modifier.weight(1.0f).fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Binding the state to s allows smart casts, giving access to qrString, code and
                // message in each branch. Any other state, including SignedIn, leaves the right
                // column empty while the LaunchedEffect handles navigation.
                when (val s = state) {
                    is SignInState.Loading -> {
                        CircularProgressIndicator(modifier = Modifier.size(64.dp), color = flickaRed)
                        Spacer(Modifier.height(16.dp))
                        Text("Generating pairing code...", color = flickaSubText, fontSize = 16.sp)
                    }

                    is SignInState.ShowQR -> {
                        // QR card
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = Color(0xFF12121A),
                            border = BorderStroke(2.dp, Color(0xFF282838)),
                            modifier = Modifier.padding(16.dp),
                        ) {
                            Column(
                                modifier = Modifier.padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // The box is fixed at 300dp whatever the screen size, so on small
                                // screens the card may take up most of the right column's height.
                                Box(
                                    modifier = Modifier
                                        .size(300.dp)
                                        .background(Color(0xFF14181F), RoundedCornerShape(8.dp)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The QR payload is shown as 10sp text prefixed with "QR: ",
                                    // centered and padded 8dp inside the box.
                                    Text(
                                        "QR: ${s.qrString}",
                                        color = Color.White,
                                        fontSize = 10.sp,
                                        modifier = Modifier.padding(8.dp),
                                    )
                                }
                                Spacer(Modifier.height(16.dp))
                                Surface(
                                    shape = RoundedCornerShape(8.dp),
                                    color = Color(0xFF14181F),
                                ) {
                                    Column(
                                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Text("PAIRING CODE", color = flickaSubText, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                                        Spacer(Modifier.height(2.dp))
                                        // The pairing code is the largest text on the card, at
                                        // 32sp with 6sp letter spacing, under the smaller "PAIRING
                                        // CODE" label.
                                        Text(
                                            text = s.code,
                                            color = Color.White,
                                            fontSize = 32.sp,
                                            fontWeight = FontWeight.Bold,
                                            letterSpacing = 6.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    is SignInState.Error -> {
                        // The error message comes straight from the state and is centered in brand
                        // red above the retry button.
                        Text(s.message, color = flickaRed, fontSize = 16.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(16.dp))
                        // Retry makes the same createPairingSession call as "Refresh Code", so
                        // recovering from an error follows the same path as asking for a new code.
                        TVButton(text = "Retry", onClick = { model.createPairingSession() }, isPrimary = true)
                    }

                    else -> {}
                }
            }
        }
    }
}
