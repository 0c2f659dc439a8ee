package buzz.flicka.tv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import buzz.flicka.tv.R

// Lower-case twins of the colours in Color.kt, for the screens that import them so.
val flickaDark = FlickaDark
val flickaRed = FlickaRed
val flickaGold = FlickaGold
val flickaSubText = FlickaSubText

val MontserratFont = FontFamily(Font(R.font.montserrat))

/**
 * Dark theme for the TV app: Flicka red on near-black.
 */
@Composable
fun FlickaTVTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = FlickaRed,
            secondary = FlickaGold,
            background = FlickaDark,
            surface = FlickaDark,
        ),
        content = content,
    )
}
