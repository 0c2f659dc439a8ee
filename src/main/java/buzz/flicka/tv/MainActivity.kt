/*
 * The single activity shows the Compose UI by wrapping the root composable in the app theme.
 */
package buzz.flicka.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import buzz.flicka.tv.ui.FlickaTVApp
import buzz.flicka.tv.ui.theme.FlickaTVTheme

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      FlickaTVTheme {
        FlickaTVApp()
      }
    }
  }
}
