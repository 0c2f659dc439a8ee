package buzz.flicka.tv.data.model

/**
 * The outcome of a playback authorization; authorized is the backend's ok flag.
 */
data class PlaybackSession(
    val ok: Boolean,
    val streamUrl: String?,
    val maxQuality: String?,
    val remainingMinutes: Int?,
    val error: String?
) {
    val authorized: Boolean get() = ok
}
