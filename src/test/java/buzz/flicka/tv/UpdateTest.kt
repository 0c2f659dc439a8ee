package buzz.flicka.tv

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import buzz.flicka.tv.core.update.TVAppUpdateHelper
import kotlinx.coroutines.runBlocking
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
    @Test
    fun newerVersionShowsDialogThatDownloadsAndHandsOffToInstaller() {
        backend.latestVersionCode = BuildConfig.VERSION_CODE + 1
        launch()
        rule.waitForText("New Version Available")
        rule.onNodeWithText("Version 1.3.4 is ready to install.").assertExists()
        rule.onNodeWithText("Download & Install").performClick()
        rule.waitForText("Installation Pending")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun dismissedOrCurrentVersionIsNotOffered() {
        val context = RuntimeEnvironment.getApplication()
        backend.latestVersionCode = BuildConfig.VERSION_CODE
        assertFalse(runBlocking { TVAppUpdateHelper.checkUpdate(context) }.hasUpdate)
        backend.latestVersionCode = BuildConfig.VERSION_CODE + 1
        assertTrue(runBlocking { TVAppUpdateHelper.checkUpdate(context) }.hasUpdate)
        TVAppUpdateHelper.dismissUpdate(context, BuildConfig.VERSION_CODE + 1)
        assertFalse(runBlocking { TVAppUpdateHelper.checkUpdate(context) }.hasUpdate)
    }
}
