/*
 * Shows the TV account screen. It reads the active user id and login state from the auth
 * repository, loads that user's profile in a keyed effect, and shows a spinner until the load
 * ends. Signed-in users then see a card whose name and email fall back through the profile,
 * paired-device data and the current user. Guests see a prompt whose button calls onSignOut.
 * Padding scales with the space available.
 */
package buzz.flicka.tv.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.data.model.UserProfile
import buzz.flicka.tv.ui.common.TVButton
import buzz.flicka.tv.ui.theme.FlickaDark
import buzz.flicka.tv.ui.theme.FlickaRed
import buzz.flicka.tv.ui.theme.FlickaSubText

import kotlin.ranges.coerceIn

/**
 * Screen showing the user's account status: account details for signed-in users,
 * and a phone QR sign-in option for guests.
 */
@Composable
fun TVAccountScreen(
    onBack: () -> Unit,
    onSignOut: () -> Unit
) {
    // remember keeps one repository for the life of this composition, so recomposing does not
    // build a new one before every lookup below.
    val authRepo = remember { TVAuthRepository() }
    val coroutineScope = rememberCoroutineScope()
    var userProfile by remember { mutableStateOf<UserProfile?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    // These two reads are not remembered, so they run again on every recomposition.
    val currentUserId = authRepo.getActiveUserId()
    val isLoggedIn = authRepo.isUserLoggedIn()

    // Keyed on currentUserId, so a different id cancels and restarts the load. With a null or
    // blank id no fetch happens, but isLoading still turns false, so the screen never stays stuck
    // on the spinner.
    LaunchedEffect(currentUserId) {
        if (!currentUserId.isNullOrBlank()) {
            userProfile = authRepo.getUserProfile(currentUserId)
        }
        isLoading = false
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(FlickaDark)
    ) {
        // For example, 1920dp wide gives 86.4dp, clamped down to 48dp, and 400dp gives 18dp,
        // raised to 24dp.
        val screenPadding = (maxWidth * 0.045f).coerceIn(24.dp, 48.dp)
        // For example, 1080dp high gives 48.6dp, clamped down to 40dp.
        val verticalPadding = (maxHeight * 0.045f).coerceIn(20.dp, 40.dp)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = screenPadding, vertical = verticalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Upper toolbar with Back button
            TVButton(
                text = "Back to Home",
                onClick = onBack,
                isPrimary = false,
                icon = { Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null) }
            )

            Spacer(modifier = Modifier.height(32.dp))

            Text(
                text = "My Flicka TV Account",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Black
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Loading is checked first, so the card is never built from a profile that has not
            // been fetched yet. The display name below takes the first non-blank of profile,
            // paired and current-user names, then the part of an email before the @, then a fixed
            // label.
            if (isLoading) {
                CircularProgressIndicator(color = FlickaRed)
            } else if (isLoggedIn) {
                // Logged in user card details
                val displayName = userProfile?.displayName?.takeIf { it.isNotBlank() }
                    ?: authRepo.getPairedDisplayName()?.takeIf { it.isNotBlank() }
                    ?: authRepo.currentUser?.displayName?.takeIf { it.isNotBlank() }
                    ?: authRepo.getPairedEmail()?.substringBefore("@")
                    ?: authRepo.currentUser?.email?.substringBefore("@")
                    ?: "Flicka Member"
                // Unlike the earlier steps, the current user's email is taken without a blank
                // check, so a blank value there stops the chain.
                val userEmail = userProfile?.email?.takeIf { it.isNotBlank() }
                    ?: authRepo.getPairedEmail()?.takeIf { it.isNotBlank() }
                    ?: authRepo.currentUser?.email
                    ?: "Connected via Phone QR"

                // Capping the width at 600dp keeps the card compact on wide TV screens.
                Surface(
                    modifier = Modifier.widthIn(max = 600.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF14141E),
                    border = BorderStroke(1.dp, Color(0xFF28283C))
                ) {
                    // Receives this screen's repository and coroutine scope, so work launched from
                    // the card is cancelled when the screen leaves composition.
                    AccountCardContent(
                        coroutineScope = coroutineScope,
                        repository = authRepo,
                        onSignOut = onSignOut,
                        displayName = displayName,
                        email = userEmail,
                        userProfile = userProfile
                    )
                }

            } else {
                // Not logged in - Show guest info
                Text(
                    text = "You are currently browsing as a Guest.",
                    color = FlickaSubText,
                    fontSize = 18.sp
                )

                Spacer(modifier = Modifier.height(20.dp))

                // The guest sign-in button reuses the onSignOut callback, so the caller decides
                // where sign-in leads.
                TVButton(
                    text = "Sign In with Phone QR",
                    onClick = onSignOut,
                    isPrimary = true
                )
            }
        }
    }
}
