/*
 * Plays one title full screen: the composable asks TVPlayerViewModel to build the player for the
 * given ids, then renders whatever its uiState flow reports. Key presses on the focused root Box
 * drive the model by showing controls, toggling and seeking, and a restartable five-second timer
 * hides the controls again. One overlay flag, derived from four nullable state fields, switches
 * between video mode and panel mode. It mutes the root key handler, hides the control bar and
 * hands focus back to the Box once every panel is gone.
 */
package buzz.flicka.tv.ui.player

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import buzz.flicka.tv.ui.common.QRCodeImage
import buzz.flicka.tv.ui.common.TVButton
import buzz.flicka.tv.ui.theme.flickaDark
import buzz.flicka.tv.ui.theme.flickaGold
import buzz.flicka.tv.ui.theme.flickaRed
import buzz.flicka.tv.ui.theme.flickaSubText
import kotlinx.coroutines.delay

/**
 * Full-screen player on TVPlayerViewModel. D-pad center (or play/pause) toggles playback, left and
 * right seek 10 s; any key shows the controls, which hide again after 5 s of playing. Error,
 * device-lock, next-episode and checkout states replace or overlay the video.
 */
@Composable
fun TVPlayerScreen(
    contentId: String,
    contentType: String,
    episodeId: String?,
    onBack: () -> Unit,
    model: TVPlayerViewModel = viewModel()
) {
    val state by model.uiState.collectAsState()
    val context = LocalContext.current
    val focusRequester = remember { FocusRequester() }

    // Keyed on the three ids, so initializePlayer runs on first composition and again only when
    // one of them changes, not on every state update.
    LaunchedEffect(contentId, contentType, episodeId) {
        model.initializePlayer(context, contentId, contentType, episodeId)
    }
    // Counts key presses, so that each press restarts the wait before the controls hide.
    val keyPresses = remember { mutableIntStateOf(0) }
    // Any change of the three keys cancels a pending delay and starts it over, so a press at 0 s
    // and another at 3 s hide the controls at 8 s. While paused (isPlaying false) no timer runs,
    // and the controls stay up.
    LaunchedEffect(state.controlsVisible, state.isPlaying, keyPresses.intValue) {
        if (state.controlsVisible && state.isPlaying) {
            delay(5_000)
            model.setControlsVisibility(false)
        }
    }
    // True while any panel is up; the root key handler then returns false so keys pass on to the
    // panel buttons, and the control bar stays hidden even if controlsVisible is true.
    val overlay = state.errorMessage != null || state.activeDeviceName != null ||
        state.checkoutSession != null || state.nextEpisodeCountdown != null
    // Also runs on first composition, because overlay starts false, which gives the Box its
    // initial focus. When the last panel closes, focus comes back here so D-pad keys reach the
    // handler again. runCatching keeps a failing requestFocus from propagating.
    LaunchedEffect(overlay) {
        if (!overlay) runCatching { focusRequester.requestFocus() }
    }

    // focusRequester and onPreviewKeyEvent precede focusable() so they bind to the focus target it
    // adds; the preview handler sees keys before any focused child.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                if (overlay || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Every key-down outside an overlay shows the controls and bumps the counter, even
                // for keys the when below leaves unhandled; key-up events were passed on above, so
                // each press acts once.
                model.setControlsVisibility(true)
                keyPresses.intValue++
                when (event.nativeKeyEvent.keyCode) {
                    KEYCODE_DPAD_CENTER, KEYCODE_ENTER, KEYCODE_MEDIA_PLAY_PAUSE -> { model.togglePlayPause(); true }
                    KEYCODE_DPAD_LEFT -> { model.seekRelative(-10); true }
                    KEYCODE_DPAD_RIGHT -> { model.seekRelative(10); true }
                    else -> false
                }
            }
            .focusable()
    ) {
        // The video surface; the player is attached once the view model has built it.
        val isLoading = state.isLoading
        // factory creates the SurfaceView once. update attaches it only after isLoading turns
        // false, and the safe call skips a null player.
        AndroidView(
            factory = { SurfaceView(it) },
            update = { view -> if (!isLoading) model.player?.setVideoSurfaceView(view) },
            modifier = Modifier.fillMaxSize()
        )

        if (state.isLoading) {
            CircularProgressIndicator(color = flickaRed, modifier = Modifier.align(Alignment.Center))
        }

        if (state.controlsVisible && !overlay) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color(0xB3000000))
                    .padding(horizontal = 48.dp, vertical = 24.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TVPlayerBackIcon()
                    Text(state.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    TVPlayerHdBadge()
                }
                Spacer(Modifier.height(12.dp))
                // Fraction of playback watched: positionMs 30_000 of durationMs 120_000 gives
                // 0.25. A duration of 0 or below yields 0f rather than a Float division by zero.
                LinearProgressIndicator(
                    progress = { if (state.durationMs > 0) state.positionMs.toFloat() / state.durationMs else 0f },
                    modifier = Modifier.fillMaxWidth(),
                    color = flickaRed,
                    trackColor = Color(0x55FFFFFF)
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    TVPlayerReplay10Icon()
                    Icon(
                        if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (state.isPlaying) "Pause" else "Play",
                        tint = Color.White
                    )
                    TVPlayerForward10Icon()
                    Text("${formatTime(state.positionMs)} / ${formatTime(state.durationMs)}", color = flickaSubText, fontSize = 14.sp)
                }
            }
        }

        val message = state.errorMessage
            ?: state.activeDeviceName?.let { "This account is already streaming on $it. One device can stream at a time." }
        // errorMessage wins over the device-lock text, and the checkout panel wins over both:
        // while a checkout session exists neither of them is drawn.
        if (message != null && state.checkoutSession == null) {
            PlayerPanel {
                Text(message, color = Color.White, fontSize = 18.sp)
                Spacer(Modifier.height(16.dp))
                TVButton(text = "Back", onClick = onBack, isFocusRequest = true)
            }
        }

        // Later children draw on top, so this countdown can overlap an error panel and the
        // checkout panel covers both. The align modifier reaches the Surface inside PlayerPanel's
        // padded Box, placing the panel at its bottom-end corner, 32 dp in.
        state.nextEpisodeCountdown?.let { seconds ->
            PlayerPanel(Modifier.align(Alignment.BottomEnd)) {
                Text("Up next: ${state.nextEpisodeTitle.orEmpty()}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Starting in $seconds s", color = flickaSubText, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TVButton(text = "Play Now", onClick = { model.playNextEpisodeImmediately() }, isFocusRequest = true)
                    TVButton(text = "Cancel", onClick = { model.cancelAutoAdvance() }, isPrimary = false)
                }
            }
        }

        // The QR carries the session's checkoutUrl for a phone; the waiting line shows only while
        // showCheckout is true, and Cancel leaves the outcome to dismissCheckout.
        state.checkoutSession?.let { session ->
            PlayerPanel {
                Text(state.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Unlock for KES ${state.priceKes}: scan with your phone to pay", color = flickaGold, fontSize = 15.sp)
                Spacer(Modifier.height(12.dp))
                QRCodeImage(url = session.checkoutUrl, sizeDp = 200.dp)
                Spacer(Modifier.height(8.dp))
                if (state.showCheckout) Text("Waiting for payment…", color = flickaSubText, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                TVButton(text = "Cancel", onClick = { model.dismissCheckout() }, isPrimary = false, isFocusRequest = true)
            }
        }
    }
}

/**
 * Centres a rounded dark card in a full-size Box padded 32 dp; the caller's modifier goes to the
 * card, not the outer Box, so alignment modifiers place the card within that Box.
 */
@Composable
private fun PlayerPanel(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = flickaDark) {
            Column(modifier = Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) { content() }
        }
    }
}

/**
 * Integer division drops the milliseconds and minutes are never split into hours: 125_999 ms gives
 * 125 s, shown as 2:05, and 3_725_000 ms shows as 62:05.
 */
private fun formatTime(ms: Long): String {
    val total = ms / 1000
    return "%d:%02d".format(total / 60, total % 60)
}
