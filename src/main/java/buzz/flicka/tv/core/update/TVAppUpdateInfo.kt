package buzz.flicka.tv.core.update

/**
 * The backend's latest version, and whether it is an update this device should be offered.
 */
data class TVAppUpdateInfo(
    val hasUpdate: Boolean,
    val latestVersionCode: Int,
    val versionName: String,
    val releaseNotes: String?,
    val apkUrl: String
)
