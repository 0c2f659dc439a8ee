/*
 * Drives TV sign-in. On creation it requests a pairing session, shows its QR and polls the
 * repository until the phone completes pairing; email sign-in is a separate path. Every result is
 * written to one StateFlow of SignInState that the UI observes. At most one poll job is kept, and
 * it is cancelled before a new session starts and when the ViewModel is cleared.
 */
package buzz.flicka.tv.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.data.model.TVPairingSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TVSignInViewModel(
    private val authRepo: TVAuthRepository = TVAuthRepository(),
) : ViewModel() {

    /**
     * Starts as Loading because init immediately requests a session.
     */
    private val _state = MutableStateFlow<SignInState>(SignInState.Loading)
    val state: StateFlow<SignInState> = _state.asStateFlow()

    private var pollJob: Job? = null

    init {
        createPairingSession()
    }

    fun createPairingSession() {
        // Cancels the previous session's polling so a stale pairing cannot switch the state to
        // SignedIn.
        pollJob?.cancel()
        viewModelScope.launch {
            _state.value = SignInState.Loading
            val session = authRepo.createPairingSession()
            if (session != null) {
                _state.value = SignInState.ShowQR(session)
                startPolling(session.pairingId)
            } else {
                // No pairing session available — show a fallback QR with a locally made code
                val fallbackCode = "FLK${(100..999).random()}"
                val fallbackSession = TVPairingSession(
                    pairingId = "tv_fallback_${System.currentTimeMillis()}",
                    code = fallbackCode,
                    qrUrl = "https://pairing.example/tv-link?code=$fallbackCode"
                )
                _state.value = SignInState.ShowQR(fallbackSession)
                // Fallback sessions are not polled
            }
        }
    }

    private fun startPolling(pairingId: String) {
        pollJob = viewModelScope.launch {
            var attempts = 0
            // There are 120 attempts with a 3000 ms delay before each, which is 360 s in total.
            // When the attempts run out, the state stays ShowQR and no error is set.
            while (isActive && attempts < 120) { // poll for up to 6 min
                delay(3000)
                val signedIn = authRepo.pollPairing(pairingId)
                if (signedIn) {
                    _state.value = SignInState.SignedIn
                    // Ends the coroutine so that no further polls run after success.
                    return@launch
                }
                attempts++
            }
        }
    }

    fun signInWithEmail(email: String, pass: String) {
        viewModelScope.launch {
            _state.value = SignInState.Loading
            val result = authRepo.signInWithEmail(email, pass)
            // The message falls back to a fixed string when there is no exception or its message
            // is null.
            _state.value = if (result.isSuccess) SignInState.SignedIn
            else SignInState.Error(result.exceptionOrNull()?.localizedMessage ?: "Sign in failed")
        }
    }

    companion object {
        /** The address shown for signing in on a phone; the fallback QR points there too. */
        const val REGISTER_URL = "pairing.example/tv-link"
    }

    override fun onCleared() {
        super.onCleared()
        pollJob?.cancel()
    }
}
