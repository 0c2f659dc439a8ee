package buzz.flicka.tv.data.model

enum class AccessResult {
    ALLOWED,
    LOGIN_REQUIRED,
    PURCHASE_REQUIRED,
    SUBSCRIPTION_REQUIRED
}
