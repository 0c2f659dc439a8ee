// Stand-in, not the Firebase SDK: a plain sign-in service for the app's calls. Accounts come from
// the seed file's "accounts" list (uid, email, password, displayName); a wrong password fails the
// Task. Custom tokens are those the backend stand-in issues at pairing: "custom-token:<uid>".
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.StandInSeed
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Suppress("UNCHECKED_CAST")
    private fun accounts(): List<Map<String, Any?>> =
        StandInSeed.load()["accounts"] as? List<Map<String, Any?>> ?: emptyList()

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    /**
     * Tasks here are already complete when returned, whereas the Firebase SDK's sign-in tasks
     * finish later, after a network call.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts().firstOrNull { it["email"].toString().equals(email, ignoreCase = true) }
            ?: return Tasks.forException(FirebaseAuthException("There is no user record for $email."))
        if (account["password"] != password) {
            return Tasks.forException(FirebaseAuthException("The password is invalid."))
        }
        return Tasks.forResult(signIn(account))
    }

    fun signInWithCustomToken(token: String): Task<AuthResult> {
        val uid = token.removePrefix("custom-token:")
        val account = accounts().firstOrNull { token.startsWith("custom-token:") && it["uid"] == uid }
            ?: return Tasks.forException(FirebaseAuthException("The custom token is invalid."))
        return Tasks.forResult(signIn(account))
    }

    fun signOut() {
        currentUser = null
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    private fun signIn(account: Map<String, Any?>): AuthResult {
        val user = FirebaseUser(
            uid = account["uid"].toString(),
            email = account["email"] as String?,
            displayName = account["displayName"] as String?,
        )
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
        return AuthResult()
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

class FirebaseUser(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val isAnonymous: Boolean = false,
) {
    /**
     * forceRefresh is ignored and the token is a fixed "id-token:<uid>" string; the Firebase SDK
     * returns a signed JWT and refreshes it on request.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult("id-token:$uid"))
}

class GetTokenResult(val token: String?)

class AuthResult

class FirebaseAuthException(message: String) : Exception(message)
