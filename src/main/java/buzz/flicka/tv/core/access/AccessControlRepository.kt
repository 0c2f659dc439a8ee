/*
 * Decides whether the current user may play a piece of content by checking a Worker entitlements
 * response first and falling back to Firestore only when no response is available. The access
 * checks resolve a user id from the TV auth repository or a non-anonymous Firebase user. They then
 * build the set of ID spellings the content could be stored under and compare it against unlocked
 * IDs, entitlement and order documents, and the user's subscription fields.
 * getEntitlementsFromWorker stores each successful response in shared preferences keyed by uid and
 * reads that back when the call fails, so a null result means neither source had data. The
 * top-level helpers hold the plan rules, the candidate expansion and the prefix-tolerant matching
 * that the checks share.
 */
package buzz.flicka.tv.core.access

import android.content.Context
import buzz.flicka.tv.FlickaTVApplication
import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.core.network.NetworkClient
import buzz.flicka.tv.core.network.TVUserEntitlementsResponse
import buzz.flicka.tv.data.model.AccessDecision
import buzz.flicka.tv.data.model.AccessResult
import buzz.flicka.tv.data.model.AccessType
import buzz.flicka.tv.data.model.EpisodeItem
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Each dependency can be passed in; the defaults use the Firebase singleton instances and a new
 * TVAuthRepository.
 */
class AccessControlRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val authRepo: TVAuthRepository = TVAuthRepository()
) {

    /**
     * Calls the entitlements endpoint for uid and returns the body only when the status is 2xx and
     * the body is non-null, after caching it under uid-suffixed keys. In every other case,
     * including a thrown exception, it returns readCachedEntitlements(uid), which is null if this
     * uid was never cached.
     */
    suspend fun getEntitlementsFromWorker(uid: String): TVUserEntitlementsResponse? {
        return try {
            val response = NetworkClient.apiService.getUserEntitlements(uid)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                // Cache for offline fallback
                try {
                    // Failures while writing the cache are swallowed, so a good response is still
                    // returned. HashSet turns the list into a set, which drops duplicates and
                    // order; the checks only use any(), so order does not matter.
                    FlickaTVApplication.instance
                        .getSharedPreferences("tv_entitlements", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("is_premium_$uid", body.isPremium)
                        .putStringSet("unlocked_ids_$uid", HashSet(body.unlockedContentIds))
                        .apply()
                } catch (_: Exception) {
                }
                body
            } else {
                // A non-2xx status or an empty body is handled like an outage: the last cached
                // entitlements for this uid are used.
                readCachedEntitlements(uid)
            }
        } catch (e: Exception) {
            // Any exception, including an I/O failure left after NetworkClient's retries, also
            // falls back to the cache.
            readCachedEntitlements(uid)
        }
    }

    /**
     * Rebuilds a response from the preferences written by getEntitlementsFromWorker; any exception
     * while reading them yields null.
     */
    private fun readCachedEntitlements(uid: String): TVUserEntitlementsResponse? {
        return try {
            val prefs = FlickaTVApplication.instance
                .getSharedPreferences("tv_entitlements", Context.MODE_PRIVATE)
            // Defaults to false when only the unlocked-ids key was stored.
            val isPremium = prefs.getBoolean("is_premium_$uid", false)
            val ids = prefs.getStringSet("unlocked_ids_$uid", null)
            // Presence of either key tells "cached but nothing unlocked" apart from "never
            // cached". Returning null for the latter sends callers on to Firestore.
            // ok is always true here because only cached users reach this point.
            if (ids != null || prefs.contains("is_premium_$uid")) {
                TVUserEntitlementsResponse(
                    ok = true,
                    isPremium = isPremium,
                    unlockedContentIds = ids?.toList() ?: emptyList()
                )
            } else null
        } catch (_: Exception) { null }
    }

    /**
     * Per-episode access check for TV series episode playback.
     * Checks premium, season/series passes and per-episode entitlements.
     *
     * Accepted entitlement content_id formats:
     *   - episode.id (full document ID)
     *   - videoId / vidId
     *   - seriesId_N
     *   - seriesId_epN
     *   - seriesId-ep-N / seriesId-epN
     *   - seriesId_ep_N
     *   - seriesId_ep_S_N
     *   - seriesId_ep_1_N
     *   - episode_seriesId_sSeN / episode_seriesId_s1eN
     *   - season_pass_seriesId / series_pass_seriesId / full_series_seriesId
     */
    suspend fun checkEpisodeAccess(
        seriesId: String,
        episode: EpisodeItem,
        prefetchedEntitlements: TVUserEntitlementsResponse? = null
    ): Boolean {
        // Active TV profile id, else a non-anonymous Firebase uid.
        val uid = authRepo.getActiveUserId()
            ?: auth.currentUser?.takeUnless { it.isAnonymous }?.uid
            ?: return false
        // Strips one "dj-" and then one "DJ-", so "dj-777" becomes "777". Other casings such as
        // "Dj-" are kept.
        val normalizedSeriesId = seriesId.trim().removePrefix("dj-").removePrefix("DJ-")

        // Candidate IDs that could represent this episode, in raw and dj- prefixed forms.
        val epCand = episode.id.let { id ->
            val base = id.trim().removePrefix("dj-").removePrefix("DJ-")
            // Example: series "dj-777" with season 2, episode 3 yields "777_3", "777_ep3",
            // "777_ep_2_3", "777_ep_1_3", "episode_777_s2e3" and more. Set plus list stays a Set,
            // so repeated forms collapse.
            setOfNotNull(
                id.trim(),
                base,
                "dj-$base",
            )
        } + listOfNotNull(
            "${normalizedSeriesId}_${episode.episodeNumber}",
            "${normalizedSeriesId}_ep${episode.episodeNumber}",
            "${normalizedSeriesId}-ep-${episode.episodeNumber}",
            "${normalizedSeriesId}-ep${episode.episodeNumber}",
            "${normalizedSeriesId}_ep_${episode.episodeNumber}",
            "${normalizedSeriesId}_ep_${episode.seasonNumber}_${episode.episodeNumber}",
            "${normalizedSeriesId}_ep_1_${episode.episodeNumber}",
            "episode_${normalizedSeriesId}_s${episode.seasonNumber}e${episode.episodeNumber}",
            "episode_${normalizedSeriesId}_s1e${episode.episodeNumber}"
        ) + listOfNotNull(
            episode.videoId?.trim()?.takeIf { it.isNotBlank() }
                ?.let { video ->
                    val videoBase = video.removePrefix("dj-").removePrefix("DJ-")
                    // A blank or null videoId gives null from takeIf, and listOfNotNull drops it,
                    // so no empty candidate is added.
                    listOf(video, videoBase, "dj-$videoBase")
                },
            episode.vidId?.trim()?.takeIf { it.isNotBlank() }
                ?.let { video ->
                    val videoBase = video.removePrefix("dj-").removePrefix("DJ-")
                    listOf(video, videoBase, "dj-$videoBase")
                }
        ).flatten()

        // Build season-pass / full-series candidate IDs
        val candidates = setOf(
            "season_pass_$normalizedSeriesId",
            "series_pass_$normalizedSeriesId",
            "full_series_$normalizedSeriesId",
            "season_pass_${seriesId.trim()}",
            "series_pass_${seriesId.trim()}"
        )

        // 1. Pre-fetched entitlements, else the Worker
        val workerResponse = prefetchedEntitlements ?: getEntitlementsFromWorker(uid)
        // Once a Worker or cached response exists, its answer is final. Firestore is not queried
        // even when nothing matches.
        if (workerResponse != null) {
            // Premium unlocks every episode before any ID comparison. The later comparisons are
            // plain case-insensitive equality with no prefix stripping.
            if (workerResponse.isPremium) return true
            // Season pass covers all episodes
            if (workerResponse.unlockedContentIds.any { id -> candidates.any { it.equals(id, ignoreCase = true) } }) return true
            // Per-episode purchase
            if (workerResponse.unlockedContentIds.any { id -> epCand.any { it.equals(id, ignoreCase = true) } }) return true
            return false
        }

        // 2. Fallback: direct Firestore queries
        return try {
            // Reached only when both the Worker and the local cache gave nothing. Missing fields
            // become "none" and "", which activePlanGrantsDjStreaming rejects.
            val userDoc = firestore.collection("users").document(uid).get().await()
            val subStatus = userDoc.getString("subscriptionStatus") ?: "none"
            val planId = userDoc.getString("planId") ?: ""
            val subscriptionExpiresAt = userDoc.getTimestamp("subscriptionExpiresAt")
            if (activePlanGrantsDjStreaming(subStatus, planId, subscriptionExpiresAt)) return true

            // Per-episode or season-pass entitlement in Firestore
            val entitlements = firestore.collection("entitlements")
                .whereEqualTo("userId", uid).get().await()
            for (doc in entitlements.documents) {
                val status = doc.getString("status")
                // A document with no status counts as active. Any other status than active or
                // completed (ignoring case) is skipped.
                if (status != null && !status.equals("active", ignoreCase = true) &&
                    !status.equals("completed", ignoreCase = true)
                ) continue
                val eid = doc.get("contentId")?.toString() ?: ""
                val entitlementType = doc.getString("contentType") ?: ""
                // IDs containing "_ep_", "-ep-" or "part_" count as per-episode, so they can never
                // qualify as a whole-series purchase below.
                val isEpisodeSpecific = eid.contains("_ep_") || eid.contains("-ep-") || eid.contains("part_")
                val amount = doc.getLong("amount") ?: 0L
                val isSeasonPass = doc.getBoolean("isSeasonPass") ?: false

                // A series purchase needs type dj_series, a non-episode id, an amount of at least
                // 30 or the isSeasonPass flag, and an id that matches the series. Example:
                // contentId "dj-777" with amount 50 matches series "777" through the bare
                // comparison in matchesTarget.
                val isSeriesPurchase = entitlementType.equals("dj_series", ignoreCase = true) &&
                    !isEpisodeSpecific &&
                    (amount >= 30 || isSeasonPass)
                    && matchesTarget(eid, setOf(normalizedSeriesId, seriesId))

                // matchesTarget strips the dj prefix on both sides, so this path accepts more
                // spellings than the Worker branch's exact comparison.
                if (matchesTarget(eid, epCand) ||
                    isSeriesPurchase ||
                    matchesTarget(eid, candidates)) {
                    return true
                }
            }

            // Per-episode or season-pass order in Firestore (completed)
            val orders = firestore.collection("orders")
                .whereEqualTo("userId", uid)
                .whereEqualTo("status", "completed").get().await()
            // The query already limits orders to status "completed", so no status check is
            // repeated here. The rest applies the same rules as the entitlements loop.
            for (doc in orders.documents) {
                val oid = doc.get("contentId")?.toString() ?: ""
                val orderType = doc.getString("contentType") ?: ""
                val isEpisodeSpecific = oid.contains("_ep_") || oid.contains("-ep-") || oid.contains("part_")
                val amount = doc.getLong("amount") ?: 0L
                val isSeasonPass = doc.getBoolean("isSeasonPass") ?: false

                val isSeriesPurchase = orderType.equals("dj_series", ignoreCase = true) &&
                    !isEpisodeSpecific &&
                    (amount >= 30 || isSeasonPass)
                    && matchesTarget(oid, setOf(normalizedSeriesId, seriesId))

                if (matchesTarget(oid, epCand) ||
                    isSeriesPurchase ||
                    matchesTarget(oid, candidates)) {
                    return true
                }
            }

            // No subscription, entitlement or order matched.
            false
        } catch (_: Exception) {
            // Any Firestore failure, such as a missing network, denies playback.
            false
        }
    }

    /**
     * Returns a decision instead of a Boolean. Refusals carry a message, the contentId and a price
     * for the caller to show. The uid is resolved before the type is inspected, so a user without
     * an id gets LOGIN_REQUIRED even for FREE content.
     */
    suspend fun checkAccess(
        contentId: String,
        accessType: AccessType,
        priceKes: Int = 10,
        videoId: String? = null,
        vidId: String? = null,
        prefetchedEntitlements: TVUserEntitlementsResponse? = null
    ): AccessDecision {
        val uid = authRepo.getActiveUserId()
            ?: auth.currentUser?.takeUnless { it.isAnonymous }?.uid
            ?: return AccessDecision(AccessResult.LOGIN_REQUIRED, "Sign in to watch", contentId, priceKes)
        // The when covers every AccessType and its value is the result. Early returns inside
        // branches exit the whole function.
        return when (accessType) {
            AccessType.FREE -> AccessDecision(AccessResult.ALLOWED)
            // Series access looks only at premium, pass IDs, the subscription plan or a
            // whole-series purchase. Per-episode records never unlock a series here.
            AccessType.DJ_SERIES -> {
                val normalizedContentId = contentId.trim().removePrefix("dj-").removePrefix("DJ-")
                val candidates = setOf(
                    "season_pass_$normalizedContentId",
                    "series_pass_$normalizedContentId",
                    "full_series_$normalizedContentId",
                    "season_pass_${contentId.trim()}"
                )
                // Use pre-fetched Worker result if available
                val workerResponse = prefetchedEntitlements ?: getEntitlementsFromWorker(uid)
                if (workerResponse != null) {
                    if (workerResponse.isPremium) return AccessDecision(AccessResult.ALLOWED)
                    // Exact case-insensitive comparison against the pass IDs. A Worker or cached
                    // response without a match yields PURCHASE_REQUIRED at once.
                    if (workerResponse.unlockedContentIds.any { id -> candidates.any { it.equals(id, ignoreCase = true) } }) return AccessDecision(AccessResult.ALLOWED)
                    return AccessDecision(AccessResult.PURCHASE_REQUIRED, "Unlock with phone · KES $priceKes", contentId, priceKes)
                }
                try {
                    val userDoc = firestore.collection("users").document(uid).get().await()
                    val subStatus = userDoc.getString("subscriptionStatus") ?: "none"
                    val planId = userDoc.getString("planId") ?: ""
                    val subscriptionExpiresAt = userDoc.getTimestamp("subscriptionExpiresAt")
                    // The subscription plan is checked before the entitlement documents are read.
                    if (activePlanGrantsDjStreaming(subStatus, planId, subscriptionExpiresAt)) return AccessDecision(AccessResult.ALLOWED)
                    val entitlements = firestore.collection("entitlements").whereEqualTo("userId", uid).get().await()
                    val isSeriesPass = entitlements.documents.any { doc ->
                        val status = doc.getString("status")
                        // A missing status is treated as active, matching checkEpisodeAccess.
                        val statusActive = status == null || status.equals("active", ignoreCase = true) ||
                            status.equals("completed", ignoreCase = true)
                        if (!statusActive) return@any false
                        val eid = doc.get("contentId")?.toString() ?: ""
                        val type = doc.getString("contentType") ?: ""
                        val isEpisodeSpecific = eid.contains("_ep_") || eid.contains("-ep-") || eid.contains("part_")
                        val amount = doc.getLong("amount") ?: 0L
                        val isSeasonPass = doc.getBoolean("isSeasonPass") ?: false

                        val isSeriesPurchase = type.equals("dj_series", ignoreCase = true) &&
                            !isEpisodeSpecific &&
                            (amount >= 30 || isSeasonPass)
                            && matchesTarget(eid, setOf(normalizedContentId, contentId))

                        // Applying matchesTarget to one candidate at a time gives the same result
                        // as passing the whole set.
                        isSeriesPurchase || candidates.any { matchesTarget(eid, setOf(it)) }
                    }
                    if (isSeriesPass) AccessDecision(AccessResult.ALLOWED)
                    else AccessDecision(AccessResult.PURCHASE_REQUIRED, "Unlock with phone · KES $priceKes", contentId, priceKes)
                } catch (_: Exception) {
                    // A Firestore failure asks for a purchase, not a sign-in.
                    AccessDecision(AccessResult.PURCHASE_REQUIRED, "Unlock with phone · KES $priceKes", contentId, priceKes)
                }
            }
            // Movie candidates include the episode key variants from buildTargetCandidates. In
            // Firestore, entitlements and completed orders are checked before the subscription,
            // the reverse of the series branch.
            AccessType.DJ_MOVIE -> {
                val candidates = buildTargetCandidates(contentId, videoId, vidId)

                // 1. Try Worker entitlements first
                val workerResponse = prefetchedEntitlements ?: getEntitlementsFromWorker(uid)
                if (workerResponse != null) {
                    if (workerResponse.isPremium) return AccessDecision(AccessResult.ALLOWED)
                    if (workerResponse.unlockedContentIds.any { id -> candidates.any { it.equals(id, ignoreCase = true) } }) {
                        return AccessDecision(AccessResult.ALLOWED)
                    }
                    return AccessDecision(AccessResult.PURCHASE_REQUIRED, "Unlock with phone · KES $priceKes", contentId, priceKes)
                }
                try {
                    // Check exact episode purchases first
                    val entitlements = firestore.collection("entitlements").whereEqualTo("userId", uid).get().await()
                    val hasEpisodePurchase = entitlements.documents.any { doc ->
                        val status = doc.getString("status")
                        if (status != null && !status.equals("active", ignoreCase = true) &&
                            !status.equals("completed", ignoreCase = true)) return@any false
                        // Unlike the series rules, any matching entitlement counts here, whatever
                        // its type or amount.
                        matchesTarget(doc.get("contentId")?.toString(), candidates)
                    }
                    if (hasEpisodePurchase) return AccessDecision(AccessResult.ALLOWED)

                    // Check completed orders
                    val orders = firestore.collection("orders")
                        .whereEqualTo("userId", uid)
                        .whereEqualTo("status", "completed")
                        .get().await()
                    val hasOrder = orders.documents.any { doc ->
                        matchesTarget(doc.get("contentId")?.toString(), candidates)
                    }
                    if (hasOrder) return AccessDecision(AccessResult.ALLOWED)

                    // Fallback: check user subscription document
                    val userDoc = firestore.collection("users").document(uid).get().await()
                    val subStatus = userDoc.getString("subscriptionStatus") ?: "none"
                    val planId = userDoc.getString("planId") ?: ""
                    val subExpiry = userDoc.getTimestamp("subscriptionExpiresAt")
                    if (activePlanGrantsDjStreaming(subStatus, planId, subExpiry)) AccessDecision(AccessResult.ALLOWED)
                    else AccessDecision(AccessResult.PURCHASE_REQUIRED, "Unlock with phone · KES $priceKes", contentId, priceKes)
                } catch (_: Exception) {
                    AccessDecision(AccessResult.PURCHASE_REQUIRED, "Unlock with phone · KES $priceKes", contentId, priceKes)
                }
            }
            // Premium content uses only the Firestore subscription fields. The Worker and
            // prefetchedEntitlements are not consulted, and the refusal carries a fixed price of
            // 99.
            AccessType.PREMIUM -> {
                try {
                    val userDoc = firestore.collection("users").document(uid).get().await()
                    val subStatus = userDoc.getString("subscriptionStatus") ?: "none"
                    val planId = userDoc.getString("planId") ?: ""
                    val subExpiry = userDoc.getTimestamp("subscriptionExpiresAt")
                    if (activePlanGrantsDjStreaming(subStatus, planId, subExpiry)) AccessDecision(AccessResult.ALLOWED)
                    else AccessDecision(AccessResult.SUBSCRIPTION_REQUIRED, "Subscribe to watch", contentId, 99)
                } catch (_: Exception) {
                    AccessDecision(AccessResult.SUBSCRIPTION_REQUIRED, "Subscribe to watch", contentId, 99)
                }
            }
        }
    }

    /**
     * Always calls the Worker and takes no prefetched response. On the Worker path a premium flag
     * counts as true. On the Firestore path only entitlements and completed orders are checked,
     * not the subscription fields.
     */
    suspend fun hasDirectPurchase(
        contentId: String,
        videoId: String? = null,
        vidId: String? = null,
    ): Boolean {
        val uid = authRepo.getActiveUserId()
            ?: auth.currentUser?.takeUnless { it.isAnonymous }?.uid
            ?: return false
        val candidates = buildTargetCandidates(contentId, videoId, vidId)
        // The return inside let leaves hasDirectPurchase, so Firestore is reached only when the
        // Worker and the cache both gave null.
        getEntitlementsFromWorker(uid)?.let { worker ->
            return worker.isPremium ||
                worker.unlockedContentIds.any { id -> candidates.any { it.equals(id, true) } }
        }
        return try {
            // The || short-circuits, so orders are queried only when no active entitlement
            // matches.
            firestore.collection("entitlements").whereEqualTo("userId", uid).get().await()
                .documents.any { doc ->
                    val status = doc.getString("status")
                    (status == null || status.equals("active", true) || status.equals("completed", true)) &&
                        matchesTarget(doc.get("contentId")?.toString(), candidates)
                } || firestore.collection("orders").whereEqualTo("userId", uid)
                .whereEqualTo("status", "completed").get().await()
                .documents.any { doc -> matchesTarget(doc.get("contentId")?.toString(), candidates) }
        } catch (_: Exception) { false }
    }
}

/**
 * Grants access only when the status is "active" in any case, the planId exactly matches one of
 * the listed plans (case-sensitive), and any given expiry has not passed. A null status or planId
 * fails the first two tests.
 */
fun activePlanGrantsDjStreaming(
    status: String?,
    planId: String?,
    expiresAt: Timestamp? = null,
): Boolean {
    if (!status.equals("active", ignoreCase = true)) return false
    if (planId !in setOf(
            "pass_6h",
            "pass_12h",
            "pass_24h",
            "pass_48h",
            "pass_1w",
            "vip_1m",
            "flicka_max",
            "flicka_premium",
            "flicka_mobile",
        )
    ) return false
    // A null expiry skips this test. An expiry equal to the current millisecond still passes,
    // because only a strictly earlier time fails.
    if (expiresAt != null && expiresAt.toDate().time < System.currentTimeMillis()) return false
    return true
}

/**
 * Expands one content id, plus optional video ids, into every spelling a stored purchase might
 * use. Each id contributes its trimmed form, its bare form and a "dj-" form, and the set removes
 * repeats.
 */
fun buildTargetCandidates(
    contentId: String,
    videoId: String? = null,
    vidId: String? = null,
): Set<String> {
    val out = mutableSetOf<String>()
    val cid = contentId.trim()
    val cidBare = cid.removePrefix("dj-").removePrefix("DJ-")
    out += cid
    out += cidBare
    out += "dj-$cidBare"

    videoId?.trim()?.takeIf { it.isNotBlank() }?.let { vid ->
        val vidBare = vid.removePrefix("dj-").removePrefix("DJ-")
        out += vid
        out += vidBare
        out += "dj-$vidBare"
    }
    vidId?.trim()?.takeIf { it.isNotBlank() }?.let { raw ->
        val rawBare = raw.removePrefix("dj-").removePrefix("DJ-")
        out += raw
        out += rawBare
        out += "dj-$rawBare"
    }

    // Episode canonicalization fallback:
    // treat "<movieId>_ep_<season>_<episode>" as equivalent to the other episode key forms.
    // Example:
    // 1450707_ep_1_3 -> 1450707_3, 1450707-ep-3, 1450707-ep3, episode_1450707_s1e3
    val epPattern = Regex("""(\d+)_ep_(\d+)_(\d+)""")
    // find() takes the first match anywhere in the bare contentId, not the whole string, and
    // videoId and vidId are never expanded. Example: "dj-1450707_ep_1_3" adds "1450707_3",
    // "1450707-ep-3", "1450707-ep3" and "episode_1450707_s1e3".
    val epMatch = epPattern.find(cidBare)
    if (epMatch != null) {
        val movie = epMatch.groupValues[1]
        val season = epMatch.groupValues[2]
        val episode = epMatch.groupValues[3]
        out += "${movie}_${episode}"
        out += "${movie}-ep-${episode}"
        out += "${movie}-ep${episode}"
        out += "episode_${movie}_s${season}e${episode}"
    }

    // Also support "<movieId>-ep-<episodeNo>" candidates.
    val dashEpPattern = Regex("""(\d+)-ep-(\d+)""")
    val dashEpMatch = dashEpPattern.find(cidBare)
    if (dashEpMatch != null) {
        val movie = dashEpMatch.groupValues[1]
        val episode = dashEpMatch.groupValues[2]
        out += "${movie}_ep_1_${episode}"
        out += "${movie}_${episode}"
        out += "episode_${movie}_s1e${episode}"
    }

    return out
}

/**
 * A null or blank stored id never matches, and an empty candidate set returns false. The four
 * comparisons together match a stored and candidate id that agree, ignoring case, once a leading
 * dj prefix is stripped from either one. Example: "DJ-abc" matches "dj-ABC", because both bare
 * forms equal "abc" ignoring case.
 */
fun matchesTarget(storedRaw: String?, candidateIds: Set<String>): Boolean {
    if (storedRaw.isNullOrBlank()) return false
    val stored = storedRaw.trim()
    // Only the exact prefixes "dj-" and "DJ-" are stripped, so "Dj-abc" does not match "abc".
    val storedBare = stored.removePrefix("dj-").removePrefix("DJ-")
    return candidateIds.any { cand ->
        val candBare = cand.trim().removePrefix("dj-").removePrefix("DJ-")
        stored.equals(cand, ignoreCase = true) ||
            storedBare.equals(candBare, ignoreCase = true) ||
            storedBare.equals(cand, ignoreCase = true) ||
            stored.equals(candBare, ignoreCase = true)
    }
}
