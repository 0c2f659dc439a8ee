package buzz.flicka.tv

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the app's host, starting the app as Android does: the manifest's content
 * providers (androidx.startup, which initialises WorkManager) are installed before
 * Application.onCreate. The process-wide instances of WorkManager and androidx.startup are cleared
 * first, since every test starts a new application in the same sandbox.
 */
class FlickaTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = sandbox.robolectricClassLoader
        for ((className, field) in listOf(
            "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance",
            "androidx.startup.AppInitializer" to "sInstance",
        )) {
            loader.loadClass(className).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val environment = sandbox.javaClass.getMethod("getTestEnvironment").invoke(sandbox)
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
