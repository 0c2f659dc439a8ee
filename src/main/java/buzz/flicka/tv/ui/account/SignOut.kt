package buzz.flicka.tv.ui.account

import buzz.flicka.tv.core.auth.TVAuthRepository

/**
 * Waits for `authRepo.signOut()` to finish, then fires the caller's
 * `onSignOut` callback.
 */
suspend fun signOut(authRepo: TVAuthRepository, onSignOut: () -> Unit) {
    authRepo.signOut()
    // Never reached if signOut throws; the exception propagates to the caller instead.
    onSignOut()
}
