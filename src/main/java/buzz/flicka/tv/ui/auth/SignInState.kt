/*
 * Models each state of the TV sign-in screen as a sealed hierarchy; ShowQR exposes its session's
 * code and QR link directly.
 */
package buzz.flicka.tv.ui.auth

import buzz.flicka.tv.data.model.TVPairingSession

sealed class SignInState {
    object Idle : SignInState()
    object Loading : SignInState()
    data class ShowQR(val session: TVPairingSession) : SignInState() {
        val code: String get() = session.code
        val qrString: String get() = session.qrUrl
    }
    object SignedIn : SignInState()
    data class Error(val message: String) : SignInState()
}
