/*
 * Holds a required ok flag, with entitlement data that defaults to false, an empty plan id and
 * empty id lists when absent.
 */
package buzz.flicka.tv.core.network

data class TVUserEntitlementsResponse(
    val ok: Boolean,
    val isPremium: Boolean = false,
    val planId: String = "",
    val unlockedContentIds: List<String> = emptyList(),
    val watchlistIds: List<String> = emptyList()
)
