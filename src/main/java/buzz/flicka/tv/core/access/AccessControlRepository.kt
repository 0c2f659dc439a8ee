package buzz.flicka.tv.core.access

import com.google.firebase.Timestamp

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
    if (expiresAt != null && expiresAt.toDate().time < System.currentTimeMillis()) return false
    return true
}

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

fun matchesTarget(storedRaw: String?, candidateIds: Set<String>): Boolean {
    if (storedRaw.isNullOrBlank()) return false
    val stored = storedRaw.trim()
    val storedBare = stored.removePrefix("dj-").removePrefix("DJ-")
    return candidateIds.any { cand ->
        val candBare = cand.trim().removePrefix("dj-").removePrefix("DJ-")
        stored.equals(cand, ignoreCase = true) ||
            storedBare.equals(candBare, ignoreCase = true) ||
            storedBare.equals(cand, ignoreCase = true) ||
            stored.equals(candBare, ignoreCase = true)
    }
}
