/*
 * Drives the update flow against the backend: the first test turns the offer on, launches the app
 * and follows the dialog through to the installer hand-off. The second calls
 * TVAppUpdateHelper.checkUpdate directly with the offer off, then on, then after a dismissal. Both
 * depend on backend.offerUpdate, which the @After method turns off again.
 */
package buzz.flicka.tv

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import buzz.flicka.tv.core.update.TVAppUpdateHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(FlickaTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class UpdateTest : AppTest() {
    /** No update on offer after each test, so no dialog covers the other tests' screens. */
    @After
    fun noUpdateOnOffer() {
        backend.offerUpdate = false
    }

    @Test
    fun newerVersionShowsDialogThatDownloadsAndHandsOffToInstaller() {
        backend.offerUpdate = true
        launch()
        rule.waitForText("New Version Available")
        rule.onNodeWithText("Version 1.3.4 is ready to install.").assertExists()
        // pressBackUnconditionally does not throw if Back would leave the app, so the next
        // assertion, rather than an exception, shows whether Back closed the dialog.
        Espresso.pressBackUnconditionally()
        rule.onNodeWithText("New Version Available").assertExists()
        rule.onNodeWithText("Download & Install").performClick()
        rule.waitForText("Installation Pending")
        // The installer hand-off is the next activity start Robolectric recorded for the
        // application.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun dismissedOrCurrentVersionIsNotOffered() {
        val context = RuntimeEnvironment.getApplication()
        launch()
        advance(1_000)
        rule.onNodeWithText("New Version Available").assertDoesNotExist()
        assertFalse(runBlocking { TVAppUpdateHelper.checkUpdate(context) }.hasUpdate)
        backend.offerUpdate = true
        assertTrue(runBlocking { TVAppUpdateHelper.checkUpdate(context) }.hasUpdate)
        // After dismissing VERSION_CODE + 1, the same offer from the backend must no longer count
        // as an update.
        TVAppUpdateHelper.dismissUpdate(context, BuildConfig.VERSION_CODE + 1)
        assertFalse(runBlocking { TVAppUpdateHelper.checkUpdate(context) }.hasUpdate)
    }
}
