/*
 * Keeps a TV device's sign-in state by combining Firebase Auth with values stored in one private
 * SharedPreferences file. Pairing starts with createPairingSession, which gets a code. Repeated
 * pollPairing calls then run until the backend reports completion, and that stores the uid, email,
 * display name and token. signInWithEmail stores the uid and email the same way. The getters read
 * these stored values first and check Firebase's current user second. getUserProfile tries the
 * backend, then Firestore, then local data, and signOut wipes both the preferences file and the
 * Firebase session.
 */
package buzz.flicka.tv.core.auth

import android.content.Context
import android.content.SharedPreferences
import buzz.flicka.tv.FlickaTVApplication
import buzz.flicka.tv.core.network.NetworkClient
import buzz.flicka.tv.data.model.SubscriptionTier
import buzz.flicka.tv.data.model.TVPairingSession
import buzz.flicka.tv.data.model.UserProfile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class TVAuthRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    context: Context = FlickaTVApplication.instance
) {
    /**
     * Every key below lives in this one file, so the clear() in signOut also removes the device
     * id, and getDeviceId then creates a new one.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val currentUser: FirebaseUser? get() = auth.currentUser

    /** User id persisted from pairing or email sign-in. */
    fun getPairedUid(): String? = prefs.getString(KEY_PAIRED_UID, null)

    /** Email persisted from pairing or email sign-in. */
    fun getPairedEmail(): String? = prefs.getString(KEY_PAIRED_EMAIL, null)

    /** Display name from the most recent pairing poll. */
    fun getPairedDisplayName(): String? = prefs.getString(KEY_PAIRED_DISPLAY_NAME, null)

    /** Session token stored after pairing completes. */
    fun getTvSessionToken(): String? = prefs.getString(KEY_TV_TOKEN, null)

    /** Generate or reuse a stable device ID. */
    fun getDeviceId(): String {
        var id = prefs.getString(KEY_DEVICE_ID, null)
        // A blank value is replaced as well as a missing one. apply() writes to disk later, but
        // the in-memory preference updates at once, so a second call in the same process returns
        // the same id.
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    /**
     * True if a paired user id is stored, or a non-anonymous Firebase user with an email
     * or display name is signed in.
     */
    fun isUserLoggedIn(): Boolean {
        // A stored pairing counts even when Firebase has no user, because pollPairing ignores a
        // failed custom-token sign-in. An anonymous user, or one with neither an email nor a
        // display name, counts as logged out.
        if (!getPairedUid().isNullOrBlank()) return true
        val u = auth.currentUser ?: return false
        return !u.isAnonymous && (!u.email.isNullOrBlank() || !u.displayName.isNullOrBlank())
    }

    /**
     * This uses the same priority as isUserLoggedIn, but it accepts a non-anonymous Firebase user
     * whose email and display name are both blank. So it can return a uid while isUserLoggedIn
     * returns false.
     */
    fun getActiveUserId(): String? =
        when {
            getPairedUid().isNullOrBlank().not() -> getPairedUid()
            auth.currentUser?.isAnonymous == false -> auth.currentUser?.uid
            else -> null
        }

    /**
     * Firebase calls the listener once when it is registered, passing the current user, and again
     * on each sign-in or sign-out. awaitClose keeps the flow open and removes the listener when
     * the collector cancels.
     */
    fun authStateFlow(): Flow<FirebaseUser?> = callbackFlow {
        val listener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            trySend(firebaseAuth.currentUser)
        }
        auth.addAuthStateListener(listener)
        awaitClose { auth.removeAuthStateListener(listener) }
    }

    /**
     * Returns the current Firebase id token if available, falling back to the stored TV session token.
     */
    suspend fun getIdToken(): String? {
        return try {
            // With false, the cached token is returned unless it has expired. A null user, a blank
            // token or a thrown error all fall back to the stored session token, which may itself
            // be null.
            auth.currentUser?.getIdToken(false)?.await()?.token?.takeIf { it.isNotBlank() }
                ?: getTvSessionToken()
        } catch (_: Exception) { getTvSessionToken() }
    }

    /**
     * A non-success response, an empty body and a thrown exception all return null. The QR link
     * carries both the code and the pairingId.
     */
    suspend fun createPairingSession(): TVPairingSession? = try {
        val response = NetworkClient.apiService.createTVPairing()
        val body = response.body()
        if (!response.isSuccessful || body == null) null
        else TVPairingSession(
            pairingId = body.pairingId,
            code = body.code,
            qrUrl = "https://tvapp.example/tv/pair?code=${body.code}&pairingId=${body.pairingId}"
        )
    } catch (_: Exception) { null }

    /**
     * Polls the shared pairing endpoint. On success, persists uid, email, and token locally,
     * then optionally signs in with the Firebase custom token (best-effort; failures are ignored).
     */
    suspend fun pollPairing(pairingId: String): Boolean {
        return try {
            val response = NetworkClient.apiService.pollTVPairing(pairingId)
            val body = response.body()
            if (!response.isSuccessful || body == null) return false
            // Any status other than completed, in any letter case, returns false without writing
            // to storage, so the caller keeps polling.
            if (!body.status.equals("completed", ignoreCase = true)) return false

            val uid = body.uid
            if (!uid.isNullOrBlank()) {
                // Storage is skipped when the uid is blank, but the method still goes on to return
                // true. If there is no custom token, the token slot gets a string built from the
                // uid, so getTvSessionToken is non-null after any pairing that has a uid.
                prefs.edit()
                    .putString(KEY_PAIRED_UID, uid)
                    .putString(KEY_TV_TOKEN, body.customToken ?: "tv_paired_$uid")
                    .apply { if (!body.email.isNullOrBlank()) putString(KEY_PAIRED_EMAIL, body.email) }
                    .apply { if (!body.displayName.isNullOrBlank()) putString(KEY_PAIRED_DISPLAY_NAME, body.displayName) }
                    .apply()
            }

            // Best-effort Firebase custom-token sign-in.
            if (!body.customToken.isNullOrBlank()) {
                try {
                    auth.signInWithCustomToken(body.customToken).await()
                } catch (_: Exception) {
                    // Pairing still counts as completed; the stored pairing data is used.
                }
            }
            // This is reached whether or not the Firebase sign-in succeeded, so true only means
            // the backend reported completion.
            true
        } catch (_: Exception) { false }
    }

    suspend fun signInWithEmail(email: String, password: String): Result<Unit> = try {
        // The email is trimmed but the password is used as given. A failed sign-in throws from
        // await, which becomes Result.failure with nothing stored.
        auth.signInWithEmailAndPassword(email.trim(), password).await()
        // After direct Firebase sign-in, store the resolved uid/email.
        auth.currentUser?.let { u ->
            prefs.edit()
                .putString(KEY_PAIRED_UID, u.uid)
                .putString(KEY_PAIRED_EMAIL, u.email)
                .apply()
        }
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }

    suspend fun signOut() {
        // Preferences are cleared first, so local pairing state is gone even if Firebase sign-out
        // throws, and any such error is swallowed.
        prefs.edit().clear().apply()
        try { auth.signOut() } catch (_: Exception) {}
    }

    /**
     * Resolves the UserProfile using (in priority order):
     *   1. Backend `getTVUserProfile`.
     *   2. Firestore `/users/$uid`.
     *   3. Build from saved prefs / FirebaseUser fallback.
     */
    suspend fun getUserProfile(uid: String): UserProfile {
        // 1. Backend profile
        try {
            val response = NetworkClient.apiService.getTVUserProfile(uid)
            val body = response.body()?.profile
            // All three checks must pass: HTTP success, ok == true and a non-null profile.
            // Otherwise the code falls through to Firestore. Here body is the nested profile, not
            // the response body.
            if (response.isSuccessful && response.body()?.ok == true && body != null) {
                val email = body.email?.takeIf { it.isNotBlank() } ?: getPairedEmail().orEmpty()
                val displayName = body.displayName?.takeIf { it.isNotBlank() }
                    ?: getPairedDisplayName() ?: email.substringBefore("@")
                val planId = body.planId.orEmpty()
                // Unknown plan ids map to PREMIUM here, while the Firestore branch maps them to
                // NONE. For example, isPremium true with an empty planId gives PREMIUM. This
                // branch sets no expiry.
                val tier = when {
                    !body.isPremium -> SubscriptionTier.NONE
                    planId in setOf("vip_1m", "vip_all_access", "flicka_vip") -> SubscriptionTier.VIP
                    planId in setOf("pass_1w", "flicka_max") -> SubscriptionTier.MAX
                    planId in setOf("pass_24h", "pass_48h", "flicka_premium") -> SubscriptionTier.PREMIUM
                    planId in setOf("pass_6h", "pass_12h", "flicka_mobile") -> SubscriptionTier.MOBILE
                    else -> SubscriptionTier.PREMIUM
                }
                return UserProfile(
                    uid = uid,
                    email = email,
                    displayName = displayName,
                    subscriptionTier = tier,
                    expiresAt = null,
                    watchHistory = emptyList()
                )
            }
        } catch (_: Exception) { /* fall through to Firestore */ }

        // 2. Firestore /users/$uid
        try {
            // A missing document does not throw. Each getString returns null, the status defaults
            // to none and the tier becomes NONE, so step 3 runs only when the read itself fails.
            val doc = firestore.collection("users").document(uid).get().await()
            val email = doc.getString("email") ?: auth.currentUser?.email
                ?: getPairedEmail().orEmpty()
            val displayName = doc.getString("displayName") ?: auth.currentUser?.displayName
                ?: getPairedDisplayName() ?: email.substringBefore("@")

            val status = doc.getString("subscriptionStatus") ?: "none"
            val planId = doc.getString("planId").orEmpty()
            val expiresTs = doc.getTimestamp("subscriptionExpiresAt")
            // A null timestamp counts as not expired. An active status with a past timestamp still
            // gives NONE.
            val isExpired = expiresTs != null && expiresTs.toDate().time < System.currentTimeMillis()
            val tier = if (!status.equals("active", ignoreCase = true) || isExpired) SubscriptionTier.NONE
                else when {
                    planId in setOf("vip_1m", "vip_all_access", "flicka_vip") -> SubscriptionTier.VIP
                    planId in setOf("pass_1w", "flicka_max") -> SubscriptionTier.MAX
                    planId in setOf("pass_24h", "pass_48h", "flicka_premium") -> SubscriptionTier.PREMIUM
                    planId in setOf("pass_6h", "pass_12h", "flicka_mobile") -> SubscriptionTier.MOBILE
                    else -> SubscriptionTier.NONE
                }
            return UserProfile(
                uid = uid,
                email = email,
                displayName = displayName,
                subscriptionTier = tier,
                expiresAt = expiresTs?.toDate()?.time,
                watchHistory = emptyList()
            )
        } catch (_: Exception) { /* fall through */ }

        // 3. Final fallback — build from what we know
        val fallbackEmail = getPairedEmail() ?: auth.currentUser?.email.orEmpty()
        // The display name falls back from the stored name, to the Firebase name, to the part of
        // the email before @, so name@domain gives name. With no email at all, substringBefore
        // gives an empty string, and ifBlank replaces it.
        return UserProfile(
            uid = uid,
            email = fallbackEmail,
            displayName = getPairedDisplayName()
                ?: auth.currentUser?.displayName
                ?: fallbackEmail.substringBefore("@").ifBlank { "Flicka Member" },
            subscriptionTier = SubscriptionTier.NONE,
            expiresAt = null,
            watchHistory = emptyList()
        )
    }

    companion object {
        private const val PREFS_NAME = "flicka_tv_auth_prefs"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_PAIRED_UID = "paired_uid"
        private const val KEY_PAIRED_EMAIL = "paired_email"
        private const val KEY_PAIRED_DISPLAY_NAME = "paired_display_name"
        private const val KEY_TV_TOKEN = "tv_session_token"
    }
}
