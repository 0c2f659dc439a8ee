/*
 * Drives MainActivity on a 960x540 dp TV to check that the rail, Home's shelves, search,
 * categories and DJ filters each lead to the expected screen, and that the connectivity observer
 * reports a loss only once every network is gone. Screens are reached by clicks, semantic focus
 * requests and D-pad key input. Each step waits for substring text through waitForText before the
 * next, because content loads from the test backend. Tests that make a user paid undo it in
 * finally, because the backend object and its state outlive each test.
 */
package buzz.flicka.tv

import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import buzz.flicka.tv.core.network.ConnectivityState
import buzz.flicka.tv.core.network.NetworkConnectivityObserver
import buzz.flicka.tv.data.catalogue.CatalogueRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

@RunWith(FlickaTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class NavigationTest : AppTest() {
    /**
     * Finds the one vertically scrolling list that can scroll to a child; onNode fails if the
     * screen holds none or several, so it is only used on Home.
     */
    private fun verticalList() =
        rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /**
     * The first match is clicked because a title can show on several shelves at once; the detail
     * screen counts as open once any text contains "Back".
     */
    private fun openTitle(title: String) {
        rule.onAllNodesWithText(title).onFirst().performClick()
        rule.waitForText("Back")
    }

    @Test
    fun railOpensEachDestinationAndHidesOnDetail() {
        signIn()
        launch()
        rule.waitForText("⌂  Home")
        // LEFT from the hero lands on the rail's Home; each DOWN moves to the next destination.
        rule.onNodeWithText("⌂").performSemanticsAction(SemanticsActions.RequestFocus)
        // Expected texts are substrings listed in rail order, so "Action (" matches the genre
        // heading whatever count follows it.
        for (text in listOf(
            "Type to search the catalogue", "Search movies, series, DJs, genres...", "Action (",
            "SELECT KENYAN DJ", "Translated Series (", "My Saved List", "My Purchases & Unlocked Titles",
            "6-Hour Pass",
        )) {
            rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionDown) }
            // The rail opens a focused destination after 100 ms.
            rule.mainClock.advanceTimeBy(300)
            rule.waitForText(text)
        }
        // Below the fold of a 540dp-high screen, Account is opened directly.
        openFromRail("☺", "My Flicka TV Account")
        openFromRail("⌂", "⌂  Home")
        openTitle("Storm Runner")
        // hasText matches substrings, so no text on the detail screen may contain the Home icon,
        // which also rules out the rail's "⌂  Home" label.
        assertFalse(rule.hasText("⌂"))
    }

    @Test
    fun backFromATitleOpenedInBrowseStaysOnBrowse() {
        launch()
        rule.onNodeWithText("Browse as Guest").performClick()
        openFromRail("▦", "Sort: Top Results")
        openTitle("Storm Runner")
        // pressBackUnconditionally does not throw even if Back would close the app, so the
        // assertion below decides the test; advance then gives the navigation 1 s of looper and
        // Compose time.
        Espresso.pressBackUnconditionally()
        advance(1_000)
        assertTrue(rule.hasText("Sort: Top Results"))
    }

    @Test
    fun homeShowsHeroContinueWatchingShelvesDjsAndSeeAll() {
        signIn()
        // Saved before launch so Home starts with an entry to resume: 40 s of 100 s watched of
        // title 5102.
        runBlocking { CatalogueRepository().saveWatchProgress("5102", "Jungle Heat", "", 40_000, 100_000) }
        launch()
        rule.waitForText("Continue Watching")
        assertTrue(rule.hasText("Watch Now") && rule.hasText("Jungle Heat"))
        // Scrolls the Home list until the DJ shelf is reached, then waits for its first DJ to
        // load.
        verticalList().performScrollToNode(hasText("Top Kenyan DJ Commentators"))
        rule.waitForText("DJ Afro")
        verticalList().performScrollToNode(hasText("New Releases"))
        // The first See All on screen is used; the genre screen is recognised by a heading that
        // starts with "Action (".
        rule.onAllNodesWithText("See All →").onFirst().performClick()
        rule.waitForText("Action (")
    }

    @Test
    fun continueWatchingResumesTheMovieWhereItWasLeft() {
        signIn()
        // Makes Amina a paid user on the shared backend; the finally block takes it back so that
        // later tests see her as unpaid.
        backend.paidUsers += "user-amina"
        try {
            // 12 s of a 20 s runtime, so a resumed player shows a time matching 0:1\d against the
            // 0:20 total.
            runBlocking { CatalogueRepository().saveWatchProgress("5102", "Jungle Heat", "", 12_000, 20_000) }
            // Closed at the end, so the player gives back the premium stream's device lock.
            launch().use {
                rule.waitForText("Continue Watching")
                rule.onAllNodesWithText("Jungle Heat").onFirst().performClick()
                eventually { rule.screenTexts().any { it.matches(Regex("0:1\\d / 0:20")) } }
                assertFalse(rule.hasText("Part 1"))
            }
        } finally {
            backend.paidUsers -= "user-amina"
        }
    }

    @Test
    fun homeBannerShowsWhenTheNetworkIsLost() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // A null active network is set after the @Before setup and before launch, so the app
        // starts offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch()
        rule.onNodeWithText("Browse as Guest").performClick()
        rule.waitForText("No internet connection")
    }

    @Test
    fun connectivityIsLostOnlyWithTheLastNetwork() {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!)
        val observer = NetworkConnectivityObserver(RuntimeEnvironment.getApplication())
        // Callbacks that are already registered are remembered, so the one the observer adds can
        // be picked out as the difference.
        val others = connectivity.networkCallbacks.toSet()
        // Unconfined starts collecting on this thread at once, so the observer has registered its
        // callback by the time launch returns; single below fails if it registered none or more
        // than one.
        val collecting = CoroutineScope(Dispatchers.Unconfined).launch { observer.observe().collect {} }
        val callback = (connectivity.networkCallbacks - others).single()
        // Two distinct networks, ids 1 and 2, both available before either is lost: losing the
        // first while the second is up must keep the state AVAILABLE.
        val (wifi, ethernet) = listOf(1, 2).map { ShadowNetwork.newInstance(it) }
        callback.onAvailable(wifi)
        callback.onAvailable(ethernet)
        callback.onLost(wifi)
        assertEquals(ConnectivityState.AVAILABLE, observer.state.value)
        callback.onLost(ethernet)
        assertEquals(ConnectivityState.LOST, observer.state.value)
        collecting.cancel()
    }

    @Test
    fun searchRanksMatchesAndOpensATitle() {
        launch()
        rule.onNodeWithText("Browse as Guest").performClick()
        openFromRail("⌕", "Type to search the catalogue")
        // Types into the one node that accepts text; the results must include both titles that the
        // DJ tests list under DJ Smith and leave out Storm Runner.
        rule.onNode(hasSetTextAction()).performTextInput("dj smith")
        rule.waitForText("results for \"dj smith\"")
        assertTrue(rule.hasText("Jungle Heat") && rule.hasText("City Hustle"))
        assertFalse(rule.hasText("Storm Runner"))
        openTitle("Jungle Heat")
    }

    @Test
    fun categoriesGroupTheCatalogueByGenre() {
        launch()
        rule.onNodeWithText("Browse as Guest").performClick()
        openFromRail("☰", "Action (")
        // "Thriller (1)" checks a genre heading with a count of one title, and Harbor Strike must
        // be listed.
        assertTrue(rule.hasText("Thriller (1)") && rule.hasText("Harbor Strike"))
        openTitle("Storm Runner")
    }

    /** Moves the remote's focus onto [text]'s item and presses CENTER there. */
    private fun selectWithRemote(text: String) {
        // onFirst because the name can be on screen more than once; RequestFocus followed by
        // CENTER acts as a remote does, unlike performClick.
        rule.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionCenter) }
    }

    @Test
    fun djMoviesFilterByTheChosenDj() {
        launch()
        rule.onNodeWithText("Browse as Guest").performClick()
        // A DJ on Home's shelf opens DJ Movies.
        verticalList().performScrollToNode(hasText("Top Kenyan DJ Commentators"))
        rule.waitForText("DJ Afro")
        selectWithRemote("DJ Afro")
        rule.waitForText("SELECT KENYAN DJ")
        // Choosing DJ Smith in the picker must narrow the list to Jungle Heat and drop Storm
        // Runner.
        selectWithRemote("DJ Smith")
        rule.waitForText("Jungle Heat")
        assertFalse(rule.hasText("Storm Runner"))
        openTitle("Jungle Heat")
    }

    @Test
    fun djSeriesFilterByTheChosenDj() {
        launch()
        rule.onNodeWithText("Browse as Guest").performClick()
        openFromRail("▶", "Translated Series (")
        rule.waitForText("Shadow Clan")
        selectWithRemote("DJ Smith")
        rule.waitForText("City Hustle")
        assertFalse(rule.hasText("Shadow Clan"))
        // All DJs clears the filter, so Shadow Clan comes back.
        selectWithRemote("All DJs")
        rule.waitForText("Shadow Clan")
        openTitle("City Hustle")
    }
}
