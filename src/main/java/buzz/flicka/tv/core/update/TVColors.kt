package buzz.flicka.tv.core.update

import androidx.compose.ui.graphics.Color

/**
 * Colours of the update dialog.
 */
object TVColors {
    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0xFFA8A8B8)
    val Accent = Color(0xFFE50914)
    val AccentHighlight = Color(0xFFFF5A64)
    val GlassStroke = Color(0xFF28283C)
    val SurfaceElevated = Color(0xFF22222E)
    val Error = Color(0xFFFF6B6B)
}
