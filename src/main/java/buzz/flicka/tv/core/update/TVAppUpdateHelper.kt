package buzz.flicka.tv.core.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import buzz.flicka.tv.BuildConfig
import buzz.flicka.tv.core.network.NetworkClient
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Update check against the backend's version endpoint, download of the new APK into app storage,
 * and hand-off to the system installer.
 */
object TVAppUpdateHelper {
    private const val PREFS_NAME = "tv_app_update"
    private const val KEY_DISMISSED = "dismissed_version_code"

    /**
     * Reads the latest version; it is an update when newer than this build and not the version
     * the user dismissed. Network and parse errors are thrown to the caller.
     */
    suspend fun checkUpdate(context: Context): TVAppUpdateInfo = withContext(Dispatchers.IO) {
        val connection = URL(NetworkClient.BASE_URL + "api/tv/app/version").openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        connection.disconnect()
        val latest = json.getInt("versionCode")
        val dismissed = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_DISMISSED, -1)
        TVAppUpdateInfo(
            hasUpdate = latest > BuildConfig.VERSION_CODE && latest != dismissed,
            latestVersionCode = latest,
            versionName = json.optString("versionName"),
            releaseNotes = json.optString("releaseNotes").takeIf { it.isNotBlank() },
            apkUrl = json.getString("apkUrl")
        )
    }

    /** Remembers that the user dismissed this version, so it is not offered again. */
    fun dismissUpdate(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_DISMISSED, versionCode).apply()
    }

    /**
     * Downloads the APK into files/updates, reporting whole percents as they change. Returns null
     * on any failure.
     */
    suspend fun downloadApk(context: Context, url: String, onProgress: (Int) -> Unit): File? = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            if (connection.responseCode != 200) return@withContext null
            val total = connection.contentLengthLong
            val file = File(context.filesDir, "updates/flicka-tv.apk").apply { parentFile?.mkdirs() }
            var done = 0L
            var lastPercent = -1
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        if (percent != lastPercent) {
                            lastPercent = percent
                            withContext(Dispatchers.Main) { onProgress(percent) }
                        }
                    }
                }
            }
            connection.disconnect()
            if (total > 0 && done != total) null else file
        } catch (_: Exception) {
            null
        }
    }

    /** Hands the downloaded APK to the system package installer. */
    fun installApk(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
