/*
 * Playback lock reply, where granted defaults to false when absent.
 */
package buzz.flicka.tv.core.network

data class PlaybackLockResponse(
    val ok: Boolean,
    val granted: Boolean = false,
    val error: String? = null,
    val activeDevice: String? = null
)
