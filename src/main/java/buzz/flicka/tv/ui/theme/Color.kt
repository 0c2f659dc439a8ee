/*
 * Four opaque brand colours; Theme.kt re-exports them under lower-case names.
 */
package buzz.flicka.tv.ui.theme

import androidx.compose.ui.graphics.Color

val FlickaDark = Color(0xFF07070C)
val FlickaRed = Color(0xFFE50914)
val FlickaGold = Color(0xFFFFC53D)
val FlickaSubText = Color(0xFFA8A8B8)
