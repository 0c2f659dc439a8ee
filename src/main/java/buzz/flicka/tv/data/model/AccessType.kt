package buzz.flicka.tv.data.model

/**
 * How a title is sold: free, a pay-per-view DJ movie, a DJ series (per episode or season pass), or
 * part of a subscription.
 */
enum class AccessType {
    FREE,
    DJ_MOVIE,
    DJ_SERIES,
    PREMIUM
}
