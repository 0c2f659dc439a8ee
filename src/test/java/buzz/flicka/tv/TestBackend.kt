package buzz.flicka.tv

import backend.BackendStandIn
import org.junit.BeforeClass

/**
 * Starts the backend stand-in once for the test JVM and points the app's settings at it before
 * the app's classes read them.
 */
object TestBackend {
    val backend: BackendStandIn by lazy { BackendStandIn.start().also { it.applySettings() } }
}

abstract class AppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.backend
        }
    }
}
