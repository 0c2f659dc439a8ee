/*
 * Loads one catalogue item and its episodes into a single state flow, works out which episodes the
 * active user may play, and runs a QR checkout with payment polling. loadContent finds the item,
 * publishes it with episodes and saved position, then hands off to checkContentAccess, which
 * fetches a fresh entitlement record and fills unlockedEpisodeIds with every ID form an episode
 * may be recorded under. The checkout entry points choose content ID, title and price;
 * initiateCheckoutInternal requests a server session or builds a local one, then
 * startPollingPayment checks for payment every 3 s. pollJob is shared, and a new checkout, a
 * dismissal or onCleared cancels the current one, so only one request or poll runs at a time.
 */
package buzz.flicka.tv.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import buzz.flicka.tv.core.access.AccessControlRepository
import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.core.network.NetworkClient
import buzz.flicka.tv.core.network.TVCheckoutRequest
import buzz.flicka.tv.data.catalogue.CatalogueRepository
import buzz.flicka.tv.data.model.AccessDecision
import buzz.flicka.tv.data.model.AccessResult
import buzz.flicka.tv.data.model.AccessType
import buzz.flicka.tv.data.model.EpisodeItem
import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.data.model.TVCheckoutSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * TVDetailViewModel — loads a movie or series with its episodes, resolves the
 * viewer's entitlements and drives the TV QR checkout flow.
 */
class TVDetailViewModel(
    private val catalogueRepo: CatalogueRepository = CatalogueRepository(),
    private val accessRepo:     AccessControlRepository = AccessControlRepository(),
    private val authRepo: TVAuthRepository      = TVAuthRepository()
) : ViewModel() {

    /**
     * Every update reads the current value and writes back a copy, so fields not named in a copy
     * keep their previous value.
     */
    private val _uiState = MutableStateFlow(TVDetailUiState())
    /**
     * Read-only view of the state for the UI.
     */
    val uiState: StateFlow<TVDetailUiState> = _uiState.asStateFlow()

    /**
     * Holds the checkout request coroutine until it starts polling, then the poll coroutine that
     * replaces it.
     */
    private var pollJob: Job? = null

    // ── Episode selection ─────────────────────────────────────────────────────

    fun selectEpisode(episode: EpisodeItem) {
        // Changes only the selection; unlock state is not re-checked here.
        _uiState.value = _uiState.value.copy(selectedEpisode = episode)
    }

    // ── Load content ──────────────────────────────────────────────────────────

    fun loadContent(contentId: String, isSeries: Boolean) {
        // Nothing here cancels an earlier load, so repeated calls run independent loads that each
        // write the state.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

            // The isSeries flag only decides which list is searched first.
            val catalogue = if (isSeries) catalogueRepo.getSeries() else catalogueRepo.getMovies()
            var media: MovieItem? = catalogue.firstOrNull { it.id == contentId }

            // Covers an ID passed with the wrong isSeries flag by fetching both lists again and
            // searching them together.
            if (media == null) {
                // Not found in the expected list — search movies and series together
                val all = catalogueRepo.getMovies() + catalogueRepo.getSeries()
                // If neither list has the ID, media stays null and the state is still published
                // with no movie and no episodes.
                media = all.firstOrNull { it.id == contentId }
            }

            // ── Episodes ──────────────────────────────────────────────────────
            val episodes = if (media?.isSeries == true) {
                // Episodes are fetched only when the found item itself is a series, not from the
                // isSeries flag alone.
                catalogueRepo.getEpisodes(contentId)
            } else emptyList()

            // A missing saved position becomes 0 ms.
            val savedPos = catalogueRepo.getSavedPositionMs(contentId) ?: 0L

            // Published before the access check so the detail shows while entitlements resolve;
            // the first episode is a default selection that checkContentAccess may replace.
            _uiState.value = _uiState.value.copy(
                isLoading            = false,
                movie                = media,
                episodes             = episodes,
                selectedEpisode      = episodes.firstOrNull(),
                savedPositionMs      = savedPos
            )

            // ── Access check ──────────────────────────────────────────────────
            val accessType = when {
                // Either flag forces series access, so isSeries=true with no item found still
                // gives DJ_SERIES.
                isSeries || media?.isSeries == true -> AccessType.DJ_SERIES
                // A non-series item uses its own access type, defaulting to DJ_MOVIE when it has
                // none.
                media != null -> media.accessType ?: AccessType.DJ_MOVIE
                else           -> AccessType.DJ_MOVIE
            }
            // A missing item falls back to a price of 10.
            val priceKes = media?.priceKes ?: 10

            // Pass the already-loaded videoId and loaded episodes straight through
            checkContentAccess(
                contentId  = contentId,
                accessType = accessType,
                priceKes   = priceKes,
                videoId    = media?.videoId,
                vidId      = media?.vidId,
                episodes   = episodes
            )
        }
    }

    // ── Entitlement gate ──────────────────────────────────────────────────────

    fun checkContentAccess(
        contentId: String,
        accessType: AccessType,
        priceKes: Int,
        videoId: String?,
        vidId: String? = null,
        episodes: List<EpisodeItem> = emptyList()
    ) {
        // Runs in its own coroutine, so the loadContent coroutine finishes once this is launched.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isCheckingAccess = true)

            // With no active user the fresh entitlement fetch is skipped and freshRecord is null,
            // so only premium-free, repository-side checks apply.
            val uid          = authRepo.getActiveUserId() ?: ""
            val freshRecord  = if (uid.isNotBlank()) accessRepo.getEntitlementsFromWorker(uid) else null

            // The decision is stored in state for every item but only drives paidIds for
            // non-series content.
            val decision   = accessRepo.checkAccess(contentId, accessType, priceKes, videoId, vidId, freshRecord)

            // Strips one leading "dj-" and then one "DJ-", so " dj-abc " becomes "abc".
            val normContentId = contentId.trim().removePrefix("dj-").removePrefix("DJ-")
            // Keeps any prefix, so the same input gives "dj-abc"; the fourth pass variant uses
            // this form.
            val slug = contentId.trim()

            // Is this a series-level access?
            // We treat it as series-level if accessType is DJ_SERIES OR we have
            // episodes in our loaded state to check.
            val hasEpisodes = accessType == AccessType.DJ_SERIES || episodes.isNotEmpty()
            // A premium record is treated like a series pass for every episode.
            val isPremiumUser = freshRecord?.isPremium == true

            // Series-pass content IDs that unlock every episode
            val variants = setOf(
                "season_pass_$normContentId",
                "series_pass_$normContentId",
                "full_series_$normContentId",
                "season_pass_$slug"
            )
            // Matches any stored ID against the pass variants ignoring case, so "SERIES_PASS_abc"
            // unlocks content "dj-abc"; a null record gives false.
            val hasUnlockedAny = isPremiumUser || freshRecord?.unlockedContentIds?.any { id ->
                variants.any { it.equals(id, ignoreCase = true) }
            } == true

            // 1. Build set of all unlocked IDs in their known forms
            val paidIds = mutableSetOf<String>()
            // For series content the decision is not consulted: unlocks come only from a pass,
            // premium, or per-episode checks, and no loaded episodes leaves the set empty.
            if (hasEpisodes) {
                if (hasUnlockedAny) {
                    // Each episode goes in under every ID form that isEpisodeUnlocked and the UI
                    // may look up, so lookups by raw, normalised or video IDs all succeed.
                    episodes.forEach { ep ->
                        val epRaw = ep.id.trim()
                        val epNorm = epRaw.removePrefix("dj-").removePrefix("DJ-")
                        // The raw ID is kept untrimmed alongside its normalised form and a
                        // lowercase "dj-" re-prefixed form.
                        paidIds.add(ep.id)
                        paidIds.add(epNorm)
                        paidIds.add("dj-$epNorm")
                        // Blank video IDs are skipped so an empty string never enters the set.
                        val epVid = ep.videoId?.takeIf { it.isNotBlank() }
                        if (epVid != null) {
                            paidIds.add(epVid)
                            paidIds.add(epVid.removePrefix("dj-").removePrefix("DJ-"))
                        }
                        val epVidId = ep.vidId?.takeIf { it.isNotBlank() }
                        if (epVidId != null) {
                            paidIds.add(epVidId)
                            paidIds.add(epVidId.removePrefix("dj-").removePrefix("DJ-"))
                        }

                        // Grouping variants
                        paidIds.add("${normContentId}_${ep.episodeNumber}")
                        paidIds.add("${normContentId}_ep${ep.episodeNumber}")
                        paidIds.add("${normContentId}-ep-${ep.episodeNumber}")
                        paidIds.add("${normContentId}_ep_${ep.episodeNumber}")
                        // Each season-specific form is paired with a season-1 form; for content
                        // "dj-abc", season 2 episode 3 adds both "abc_ep_2_3" and "abc_ep_1_3",
                        // plus "episode_abc_s2e3" and "episode_abc_s1e3".
                        paidIds.add("${normContentId}_ep_${ep.seasonNumber}_${ep.episodeNumber}")
                        paidIds.add("${normContentId}_ep_1_${ep.episodeNumber}")
                        paidIds.add("episode_${normContentId}_s${ep.seasonNumber}e${ep.episodeNumber}")
                        paidIds.add("episode_${normContentId}_s1e${ep.episodeNumber}")
                    }
                } else {
                    // No series pass — check each episode individually
                    episodes.forEach { ep ->
                        if (accessRepo.checkEpisodeAccess(contentId, ep, freshRecord)) {
                            // Reached only when the repository confirms this single episode, and
                            // then adds the same ID forms as the pass branch.
                            val epRaw = ep.id.trim()
                            val epNorm = epRaw.removePrefix("dj-").removePrefix("DJ-")
                            paidIds.add(ep.id)
                            paidIds.add(epNorm)
                            paidIds.add("dj-$epNorm")
                            val epVid = ep.videoId?.takeIf { it.isNotBlank() }
                            if (epVid != null) {
                                paidIds.add(epVid)
                                paidIds.add(epVid.removePrefix("dj-").removePrefix("DJ-"))
                            }
                            val epVidId = ep.vidId?.takeIf { it.isNotBlank() }
                            if (epVidId != null) {
                                paidIds.add(epVidId)
                                paidIds.add(epVidId.removePrefix("dj-").removePrefix("DJ-"))
                            }

                            // Grouping variants
                            paidIds.add("${normContentId}_${ep.episodeNumber}")
                            paidIds.add("${normContentId}_ep${ep.episodeNumber}")
                            paidIds.add("${normContentId}-ep-${ep.episodeNumber}")
                            paidIds.add("${normContentId}_ep_${ep.episodeNumber}")
                            paidIds.add("${normContentId}_ep_${ep.seasonNumber}_${ep.episodeNumber}")
                            paidIds.add("${normContentId}_ep_1_${ep.episodeNumber}")
                            paidIds.add("episode_${normContentId}_s${ep.seasonNumber}e${ep.episodeNumber}")
                            paidIds.add("episode_${normContentId}_s1e${ep.episodeNumber}")
                        }
                    }
                }
            } else if (decision.result == AccessResult.ALLOWED || isPremiumUser) {
                // Non-series content is recorded under its raw and normalised ID when allowed or
                // premium; otherwise the set stays empty.
                paidIds.add(contentId)
                paidIds.add(normContentId)
            }

            // 2. Initial auto-select
            // Select the first unlocked episode
            val initialSelected = if (hasEpisodes && !hasUnlockedAny && paidIds.isNotEmpty()) {
                // Only when episodes were bought one by one: selects the first bought episode
                // matched by raw ID or videoId, falling back to the first episode when none match.
                episodes.firstOrNull { ep ->
                    paidIds.contains(ep.id) || 
                    (ep.videoId != null && ep.videoId.isNotBlank() && paidIds.contains(ep.videoId))
                } ?: episodes.firstOrNull()
            } else {
                // Keep existing selection if any, or default to first
                _uiState.value.selectedEpisode ?: episodes.firstOrNull()
            }

            // paidIds replaces unlockedEpisodeIds outright rather than merging, and
            // isVipOrSeasonPass mirrors the pass-or-premium result.
            _uiState.value = _uiState.value.copy(
                isCheckingAccess = false,
                accessDecision    = decision,
                isVipOrSeasonPass = hasUnlockedAny,
                selectedEpisode   = initialSelected,
                unlockedEpisodeIds = paidIds
            )
        }
    }

    // ── Checkout ──────────────────────────────────────────────────────────────

    /**
     * Initiates a checkout for the full series (all remaining episodes combined).
     * Price = sum of all episodes not yet unlocked (each and the total at least 10).
     */
    fun initiateSeriesPassCheckout(movie: MovieItem) {
        // The normalised ID builds the series_pass_ content ID, which is one of the variants
        // checkContentAccess accepts.
        val normMovieId = movie.id.trim().removePrefix("dj-").removePrefix("DJ-")
        val allEpisodes = _uiState.value.episodes
        val unlocked = _uiState.value.unlockedEpisodeIds
        // Only charge for episodes not yet owned
        val lockedEpisodes = allEpisodes.filter { !isEpisodeUnlocked(movie.id, it, unlocked) }
        // If every episode is already owned, all episodes are charged again.
        val targetEpisodes = lockedEpisodes.ifEmpty { allEpisodes } // if none locked, charge for full series
        // Each episode counts at least 10 and the total is at least 10; prices 0, 15 and 5 give
        // 10+15+10 = 35, and an empty list gives 10.
        val totalPrice = targetEpisodes.sumOf { it.priceKes.coerceAtLeast(10) }.coerceAtLeast(10)
        // The remaining label appears only when some but not all episodes are locked; 2 of 5
        // locked gives "Remaining 2 Episodes", while none or all locked gives the full-series
        // label with the total count.
        val remainingLabel = if (lockedEpisodes.isNotEmpty() && lockedEpisodes.size < allEpisodes.size)
            "Remaining ${lockedEpisodes.size} Episodes"
        else
            "Full Series (${allEpisodes.size} Episodes)"
        // No episode plus isSeriesPass=true makes the checkout a series purchase.
        initiateCheckoutInternal(
            movie = movie,
            ep = null,
            overrideContentId = "series_pass_$normMovieId",
            overrideTitle = "${movie.title} — $remainingLabel",
            overridePriceKes = totalPrice,
            isSeriesPass = true
        )
    }

    /**
     * Returns true if [ep] is already in [unlockedIds] by any of its known ID forms.
     */
    fun isEpisodeUnlocked(
        movieId: String,
        ep: EpisodeItem,
        unlockedIds: Set<String>
    ): Boolean {
        // Must mirror the ID forms built in checkContentAccess and startPollingPayment; the raw
        // episode ID is compared untrimmed and blank video IDs are ignored.
        val normMovieId = movieId.trim().removePrefix("dj-").removePrefix("DJ-")
        val normEpId = ep.id.trim().removePrefix("dj-").removePrefix("DJ-")
        return (unlockedIds.contains(ep.id) || unlockedIds.contains(normEpId)) ||
            (ep.videoId?.isNotBlank() == true && (unlockedIds.contains(ep.videoId) || unlockedIds.contains(ep.videoId.removePrefix("dj-").removePrefix("DJ-")))) ||
            (ep.vidId?.isNotBlank() == true && (unlockedIds.contains(ep.vidId) || unlockedIds.contains(ep.vidId.removePrefix("dj-").removePrefix("DJ-")))) ||
            unlockedIds.contains("${normMovieId}_${ep.episodeNumber}") ||
            unlockedIds.contains("${normMovieId}_ep${ep.episodeNumber}") ||
            unlockedIds.contains("${normMovieId}-ep-${ep.episodeNumber}") ||
            unlockedIds.contains("${normMovieId}_ep_${ep.episodeNumber}") ||
            unlockedIds.contains("${normMovieId}_ep_${ep.seasonNumber}_${ep.episodeNumber}") ||
            unlockedIds.contains("${normMovieId}_ep_1_${ep.episodeNumber}") ||
            unlockedIds.contains("episode_${normMovieId}_s${ep.seasonNumber}e${ep.episodeNumber}") ||
            unlockedIds.contains("episode_${normMovieId}_s1e${ep.episodeNumber}")
    }

    /**
     * An episodeId that is not in the loaded list leaves episode null, so the movie title and
     * price are used while that episodeId is still sent as the content ID.
     */
    fun initiateCheckout(movie: MovieItem, episodeId: String? = null) {
        // A null episodeId means the whole item is bought.
        val episode = if (episodeId != null) _uiState.value.episodes.find { it.id == episodeId } else null
        initiateCheckoutInternal(
            movie = movie,
            ep = episode,
            overrideContentId = episode?.id ?: episode?.videoId ?: episodeId ?: movie.id,
            overrideTitle = if (episode != null) "${movie.title} - ${episode.title}" else movie.title,
            overridePriceKes = if (episode != null) episode.priceKes else movie.priceKes,
            isSeriesPass = false
        )
    }

    /**
     * Shared by both entry points: shows title and price, requests a session, then starts polling
     * with either the server token or a local one.
     */
    private fun initiateCheckoutInternal(
        movie: MovieItem,
        ep: EpisodeItem?,
        overrideContentId: String,
        overrideTitle: String,
        overridePriceKes: Int,
        isSeriesPass: Boolean
    ) {
        // Only one session is polled at a time, so a completion from an earlier purchase
        // cannot land on this one. The request itself is the poll job until its session polls,
        // so a dismissal or a newer checkout cancels it too.
        pollJob?.cancel()
        // This launch becomes pollJob at once, so a dismissal during the network request cancels
        // it.
        pollJob = viewModelScope.launch {
            // A missing token does not stop the request; the server response decides what happens.
            val token = authRepo.getIdToken() ?: ""
            // && binds tighter than ||, so a series with no episode or any series pass is
            // "dj_series"; a series with an episode chosen is "dj_movie".
            val contentType = if (movie.isSeries && ep == null || isSeriesPass) "dj_series" else "dj_movie"

            val activeUid = authRepo.getActiveUserId()

            // Shown before the network call so the dialog has a title and price while the session
            // is created.
            _uiState.value = _uiState.value.copy(
                checkoutTitle        = overrideTitle,
                checkoutPriceKes     = overridePriceKes
            )

            try {
                val resp = NetworkClient.apiService.createTVCheckout(
                    token      = "Bearer $token",
                    request    = TVCheckoutRequest(
                        contentId   = overrideContentId,
                        contentTitle = overrideTitle,
                        contentType = if (contentType == "dj_series") "series" else "movie",
                        priceKes    = overridePriceKes,
                        userId      = activeUid
                    )
                )
                // Success needs a 2xx status and a body; anything else falls through to the local
                // session.
                if (resp.isSuccessful && resp.body() != null) {
                    val body       = resp.body()!!
                    // The QR carries the server session token, content ID and content type.
                    val qrUrl      = "https://tvpay.example/checkout?tv_session=${body.sessionToken}&contentId=$overrideContentId&type=$contentType"
                    _uiState.value = _uiState.value.copy(
                        checkoutInProgress = true,
                        checkoutSession    = TVCheckoutSession(body.sessionToken, qrUrl),
                        checkoutTitle      = overrideTitle,
                        checkoutPriceKes   = overridePriceKes
                    )
                    // startPollingPayment replaces pollJob with the poll coroutine, and this
                    // coroutine then ends.
                    startPollingPayment(body.sessionToken, movie, ep)
                    return@launch
                }
            } catch (_: Exception) { /* Network down — fall through to local session */ }

            // After any exception or unsuccessful response, a clock-based token is shown with a QR
            // that has no tv_session, and checkoutInProgress is not set. Polling still runs, so
            // its local entitlement check finds a payment made through this QR.
            val localToken   = "tv_${System.currentTimeMillis()}"
            // The QR carries only content ID and type, with no session token.
            val localQrUrl   = "https://tvpay.example/checkout?contentId=$overrideContentId&type=$contentType"
            _uiState.value = _uiState.value.copy(
                checkoutSession    = TVCheckoutSession(localToken, localQrUrl),
                checkoutTitle      = overrideTitle,
                checkoutPriceKes   = overridePriceKes
            )
            // The server poll is still tried with the local token each round, and the local
            // entitlement check runs after it.
            startPollingPayment(localToken, movie, ep)
        }
    }

    private fun startPollingPayment(sessionToken: String, movie: MovieItem, ep: EpisodeItem?) {
        // Reassigning pollJob here means later cancellations stop polling rather than the finished
        // request.
        pollJob = viewModelScope.launch {
            // Counts only rounds that end without a completion.
            var attempts = 0
            // This polls every 3 s for at most 100 attempts, about 300 s. After that the checkout
            // is closed as a dismissal closes it.
            while (isActive && attempts < 100) {
                // The wait comes first, so the first check is 3 s after start, and cancellation
                // during the wait stops the loop.
                delay(3_000)
                // Attempt server poll first; fall back to the local entitlement check
                val serverResult = try {
                    val pollResp = NetworkClient.apiService.pollTVCheckout(sessionToken)
                    // A failed response or a network error gives null; only the exact status
                    // "completed" counts as paid.
                    if (pollResp.isSuccessful) pollResp.body()?.status else null
                } catch (_: Exception) { null }

                if (serverResult == "completed") {
                    val normMovieId   = movie.id.trim().removePrefix("dj-").removePrefix("DJ-")
                    // An episode purchase adds this episode's forms to the existing set rather
                    // than replacing it.
                    if (ep != null) {
                        val normEpId = ep.id.trim().removePrefix("dj-").removePrefix("DJ-")
                        val updatedUnlocked = _uiState.value.unlockedEpisodeIds.toMutableSet().apply {
                            add(ep.id)
                            add(normEpId)
                            add("dj-$normEpId")
                            // Unlike checkContentAccess, blank video IDs are not filtered out
                            // here.
                            if (ep.videoId != null) {
                                add(ep.videoId)
                                add(ep.videoId.removePrefix("dj-").removePrefix("DJ-"))
                            }
                            if (ep.vidId != null) {
                                add(ep.vidId)
                                add(ep.vidId.removePrefix("dj-").removePrefix("DJ-"))
                            }
                            add("${normMovieId}_${ep.episodeNumber}")
                            add("${normMovieId}_ep${ep.episodeNumber}")
                            add("${normMovieId}-ep-${ep.episodeNumber}")
                            add("${normMovieId}_ep_${ep.episodeNumber}")
                            add("${normMovieId}_ep_${ep.seasonNumber}_${ep.episodeNumber}")
                            add("${normMovieId}_ep_1_${ep.episodeNumber}")
                            add("episode_${normMovieId}_s${ep.seasonNumber}e${ep.episodeNumber}")
                            add("episode_${normMovieId}_s1e${ep.episodeNumber}")
                        }
                        _uiState.value = _uiState.value.copy(
                            checkoutComplete   = true,
                            checkoutInProgress = false,
                            checkoutSession    = null,
                            unlockedEpisodeIds = updatedUnlocked
                        )
                    } else {
                        // A series pass or whole-item purchase replaces the set with IDs of every
                        // loaded episode; for an item with no episodes the set ends empty and only
                        // accessDecision reflects the purchase.
                        val eps = _uiState.value.episodes
                        val updatedUnlocked = eps.flatMap {
                            // listOfNotNull drops null video IDs.
                            listOfNotNull(it.id, it.id.removePrefix("dj-"), it.videoId, it.vidId)
                        }.toSet()
                        _uiState.value = _uiState.value.copy(
                            accessDecision     = AccessDecision(AccessResult.ALLOWED),
                            isVipOrSeasonPass  = true,
                            checkoutComplete   = true,
                            checkoutInProgress = false,
                            checkoutSession    = null,
                            unlockedEpisodeIds = updatedUnlocked
                        )
                    }
                    // Ends without dismissCheckout; checkoutComplete tells the UI the purchase
                    // finished.
                    return@launch
                }

                // Client-side entitlement check (fallback if server poll missed the completion)
                val isPaid = if (ep != null) {
                    accessRepo.checkEpisodeAccess(movie.id, ep)
                } else {
                    // A non-episode purchase is checked as a direct purchase of the item by ID and
                    // videoId.
                    accessRepo.hasDirectPurchase(movie.id, movie.videoId)
                }
                if (isPaid) {
                    if (ep != null) {
                        // Adds only the raw IDs, fewer forms than the server-completion branch.
                        val eid = ep.id
                        val updatedUnlocked = _uiState.value.unlockedEpisodeIds.toMutableSet().apply {
                            add(eid)
                            if (ep.videoId != null) add(ep.videoId)
                            if (ep.vidId != null) add(ep.vidId)
                        }
                        _uiState.value = _uiState.value.copy(
                            checkoutComplete   = true,
                            checkoutInProgress = false,
                            checkoutSession    = null,
                            unlockedEpisodeIds = updatedUnlocked
                        )
                    } else {
                        val eps = _uiState.value.episodes
                        // Unlike the server-completion branch, isVipOrSeasonPass is left unchanged
                        // here.
                        val updatedUnlocked = eps.flatMap { epItem ->
                            listOfNotNull(epItem.id, epItem.videoId, epItem.vidId)
                        }.toSet()
                        _uiState.value = _uiState.value.copy(
                            accessDecision     = AccessDecision(AccessResult.ALLOWED),
                            checkoutComplete   = true,
                            checkoutInProgress = false,
                            checkoutSession    = null,
                            unlockedEpisodeIds = updatedUnlocked
                        )
                    }
                    return@launch
                }
                // Incremented only after both checks fail, so 100 failed rounds end the loop.
                attempts++
            }
            // Reached after the attempt limit or when the loop stops because the job is no longer
            // active; it clears the session as a dismissal does.
            dismissCheckout()
        }
    }

    fun dismissCheckout() {
        // Cancels whichever request or poll is current; checkoutComplete, title and price are left
        // as they are.
        pollJob?.cancel()
        _uiState.value = _uiState.value.copy(
            checkoutInProgress = false,
            checkoutSession    = null
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Stops any pending checkout request or poll when the ViewModel is cleared.
        pollJob?.cancel()
    }
}
