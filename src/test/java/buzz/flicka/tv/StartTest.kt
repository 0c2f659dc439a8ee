package buzz.flicka.tv

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(FlickaTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class StartTest : AppTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedOutStartShowsSignIn() {
        rule.waitUntil(10_000) { rule.onAllNodesWithTextPresent("Sign in using your phone") }
        rule.onNodeWithText("Browse as Guest").assertExists()
    }
}
