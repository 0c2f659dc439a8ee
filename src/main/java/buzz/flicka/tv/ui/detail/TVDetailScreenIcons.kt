/*
 * Holds seven fixed icon lambdas, each drawing one Material icon with a set description and tint.
 * Callers pass them as composable content slots.
 */
package buzz.flicka.tv.ui.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import buzz.flicka.tv.ui.theme.FlickaGold

// Shared icon contents for the buttons of the TV detail screen.
object TVDetailScreenIcons {

  /**
   * As a val, the lambda is built once with the object, and every access returns that same
   * instance.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
  }

  internal val episodePlayIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PlayArrow, contentDescription = "Play", tint = Color.White)
  }

  /**
   * Shows a QR code glyph, and screen readers announce its description as "QR" rather than unlock.
   */
  internal val episodeUnlockIcon: @Composable () -> Unit = {
    Icon(Icons.Default.QrCode, contentDescription = "QR", tint = Color.White)
  }

  /**
   * The only icon tinted with the theme's gold instead of white.
   */
  internal val fullSeriesPassIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Star, contentDescription = "Full Series Pass", tint = FlickaGold)
  }

  /**
   * Uses the same glyph as the play icons and differs only in its spoken description.
   */
  internal val resumeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PlayArrow, contentDescription = "Resume", tint = Color.White)
  }

  internal val moviePlayIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PlayArrow, contentDescription = "Play", tint = Color.White)
  }

  /**
   * Draws the same as episodeUnlockIcon, but the two are separate values.
   */
  internal val movieUnlockIcon: @Composable () -> Unit = {
    Icon(Icons.Default.QrCode, contentDescription = "QR", tint = Color.White)
  }
}
