package buzz.flicka.tv

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText

/** True once some node shows [text] (substring match). */
fun ComposeTestRule.onAllNodesWithTextPresent(text: String): Boolean =
    onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
