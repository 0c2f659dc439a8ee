/*
 * Checks which screen MainActivity opens at start: the sign-in screen without the rail when signed
 * out, and Home after signIn. A signed-out start must also leave exactly one entry under
 * FlickaTVSyncWorker's unique work name, scheduled through the WorkManager that FlickaTestRunner's
 * installed providers set up.
 */
package buzz.flicka.tv

import androidx.work.WorkManager
import buzz.flicka.tv.core.sync.FlickaTVSyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(FlickaTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
class StartTest : AppTest() {
    @Test
    fun signedOutStartShowsSignInAndSchedulesSync() {
        launch()
        rule.waitForText("Sign in using your phone")
        assertFalse(rule.hasText("⌂"))
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            .getWorkInfosForUniqueWork(FlickaTVSyncWorker.WORK_NAME).get()
        assertEquals(1, work.size)
    }

    @Test
    fun signedInStartShowsHome() {
        signIn()
        launch()
        rule.waitForText("⌂  Home")
        assertEquals(false, rule.hasText("Sign in using your phone"))
    }

}
