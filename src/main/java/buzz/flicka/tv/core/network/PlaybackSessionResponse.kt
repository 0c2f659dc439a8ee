/*
 * Playback session reply, with stream URL, quality, minutes and error all nullable.
 */
package buzz.flicka.tv.core.network

data class PlaybackSessionResponse(
    val ok: Boolean,
    val streamUrl: String?,
    val maxQuality: String?,
    val remainingMinutes: Int?,
    val error: String?
)
