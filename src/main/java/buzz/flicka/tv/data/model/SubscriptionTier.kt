/*
 * Fixed set of plans. Each plan bundles an id string, a display title, its priceKes, a quality cap
 * label, a daily hour allowance and its feature lines.
 */
package buzz.flicka.tv.data.model

enum class SubscriptionTier(
    val id: String,
    val title: String,
    val priceKes: Int,
    val maxQuality: String,
    val dailyHours: Int,
    val features: List<String>
) {
    /**
     * NONE is the default tier in UserProfile, with zero priceKes and zero daily hours.
     */
    NONE(
        "free",
        "Free Account",
        0,
        "480p",
        0,
        listOf("Browse full catalogue", "Pay-per-movie streaming")
    ),
    MOBILE(
        "flicka_mobile",
        "Flicka Mobile",
        99,
        "480p",
        2,
        listOf("2 hours streaming / day", "Up to 480p quality", "Ad-free DJ content")
    ),
    PREMIUM(
        "flicka_premium",
        "Flicka Premium",
        199,
        "720p",
        6,
        listOf("6 hours streaming / day", "Up to 720p HD quality", "Ad-free DJ content")
    ),
    MAX(
        "flicka_max",
        "Flicka Max",
        349,
        "1080p",
        24,
        listOf("Unlimited daily streaming", "Full 1080p Ultra HD", "Ad-free DJ content")
    ),
    /**
     * VIP has the same 24-hour daily allowance as MAX but a priceKes of 450 instead of 349.
     */
    VIP(
        "vip_1m",
        "1-Month VIP All Access",
        450,
        "1080p Ultra HD",
        24,
        listOf("Unlimited streaming for 30 days", "Full 1080p Ultra HD", "Ad-free DJ content")
    )
}
