/*
 * Pairs a required ok flag with an optional profile that defaults to null.
 */
package buzz.flicka.tv.core.network

data class TVUserProfileResponse(
    val ok: Boolean,
    val profile: TVUserProfileData? = null
)
