/*
 * Runs one guest session through the browse screen: text search and Clear, a DJ filter and Reset,
 * a title sort, and then opening a series.
 */
package buzz.flicka.tv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(FlickaTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class BrowseTest : AppTest() {
    /**
     * Clicks the first matching node, since the option text can appear in more than one place once
     * the list opens.
     */
    private fun choose(chip: String, option: String) {
        rule.onNodeWithText(chip).performClick()
        rule.waitForText(option)
        rule.onAllNodesWithText(option).onFirst().performClick()
    }

    @Test
    fun searchFiltersResetSortAndOpenATitle() {
        launch()
        rule.onNodeWithText("Browse as Guest").performClick()
        rule.waitForText("⌂  Home")
        openFromRail("▦", "Sort: Top Results")

        rule.onNode(hasSetTextAction()).performTextInput("storm")
        rule.waitForText("Storm Runner")
        eventually { !rule.hasText("Jungle Heat") }
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.waitForText("Jungle Heat")

        // Reset appears only once a filter differs from All; with that DJ chosen, its titles stay
        // and the others go.
        choose("DJ: All DJs", "DJ Smith")
        rule.waitForText("Reset")
        eventually { rule.hasText("City Hustle") && !rule.hasText("Storm Runner") }
        assertTrue(rule.hasText("Jungle Heat"))

        rule.onNodeWithText("Reset").performClick()
        rule.waitForText("Storm Runner")

        choose("Sort: Top Results", "Title (A-Z)")
        rule.waitForText("Sort: Title (A-Z)")
        eventually { rule.hasText("City Hustle") }
        // Order is read from the on-screen texts: under Title (A-Z), City Hustle must come before
        // Desert Fury.
        val texts = rule.screenTexts()
        assertTrue(texts.indexOf("City Hustle") < texts.indexOf("Desert Fury"))
        assertFalse(rule.hasText("Reset") && rule.hasText("DJ: DJ Smith"))

        rule.onAllNodesWithText("City Hustle").onFirst().performClick()
        // Opening City Hustle lands on a detail page listing two episodes.
        rule.waitForText("Episodes (2)")
    }
}
