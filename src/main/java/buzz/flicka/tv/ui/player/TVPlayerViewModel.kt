/*
 * Drives TV playback of one title or episode. It looks up the title and its episodes, checks the
 * signed-in user's access, and then either opens a phone checkout or builds an ExoPlayer on a
 * resolved stream URL. The UI reads everything from one StateFlow of TVPlayerUiState, which each
 * step updates by copying. initializePlayer is the entry point, and auto-advance, skip-to-next and
 * a completed checkout poll all call it again with new arguments. Premium playback claims a device
 * stream lock that onCleared releases, and a background loop mirrors playback position into the
 * state and saves watch progress.
 */
package buzz.flicka.tv.ui.player

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import buzz.flicka.tv.core.access.AccessControlRepository
import buzz.flicka.tv.core.access.buildTargetCandidates
import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.core.network.NetworkClient
import buzz.flicka.tv.core.network.TVCheckoutRequest
import buzz.flicka.tv.data.catalogue.CatalogueRepository
import buzz.flicka.tv.data.model.AccessResult
import buzz.flicka.tv.data.model.AccessType
import buzz.flicka.tv.data.model.EpisodeItem
import buzz.flicka.tv.data.model.TVCheckoutSession
import buzz.flicka.tv.data.playback.PlaybackRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue

/**
 * Each repository has a default instance, so the view model can be created with no arguments.
 */
class TVPlayerViewModel(
    private val playbackRepo: PlaybackRepository = PlaybackRepository(),
    private val catalogueRepo: CatalogueRepository = CatalogueRepository(),
    private val accessRepo: AccessControlRepository = AccessControlRepository(),
    private val authRepo: TVAuthRepository = TVAuthRepository()
) : ViewModel() {

    /**
     * Every update reads the current value and copies it, so fields not named in a copy keep what
     * earlier steps set; for example, the title survives a buffering update.
     */
    private val _uiState = MutableStateFlow(TVPlayerUiState())
    val uiState: StateFlow<TVPlayerUiState> = _uiState.asStateFlow()

    /**
     * The UI binds to this player. It is replaced on each successful initializePlayer run and set
     * to null in onCleared.
     */
    var player: ExoPlayer? = null
        private set

    private var progressSaveJob: Job? = null
    private var countdownJob: Job? = null
    /**
     * contentId, isSeries, the episode list, the context and the content type are stored so that
     * the next-episode paths can call initializePlayer again without the caller's arguments.
     */
    private var contentId: String = ""
    private var isSeries: Boolean = false
    private var allEpisodes: List<EpisodeItem> = emptyList()
    private var currentEpisode: EpisodeItem? = null
    private var currentContext: Context? = null
    private var currentContentType: String = ""
    /**
     * Set only after the server accepts a premium lock claim, and cleared after the release call.
     * releaseStreamLock does nothing while it is null.
     */
    private var streamLockUid: String? = null
    private var checkoutPollJob: Job? = null

    /**
     * Read once, on first use by the lock claim or the lock release.
     */
    private val deviceId: String by lazy { authRepo.getDeviceId() }

    /**
     * Safe to call again for a new episode: it resets transient UI fields, repeats the access
     * checks and releases the previous player before building a new one.
     */
    fun initializePlayer(
        context: Context,
        contentId: String,
        contentType: String,
        episodeId: String?
    ) {
        // These are assigned before the coroutine starts, so the next-episode helpers see the new
        // title even while loading is still running.
        this.contentId = contentId
        this.isSeries = contentType == "series"
        this.currentContext = context
        this.currentContentType = contentType

        viewModelScope.launch {
            // Clears the error, the active-device notice and the countdown, so a repeat call for
            // the next episode does not show leftovers from the previous run.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                activeDeviceName = null,
                nextEpisodeCountdown = null,
                nextEpisodeTitle = null
            )

            // If the direct lookup returns null, the full movie and series lists are searched for
            // a matching id.
            val movieInfo = catalogueRepo.getMovieById(contentId)
                ?: (catalogueRepo.getMovies() + catalogueRepo.getSeries()).find { it.id == contentId }

            // Episodes are loaded for series, or when episodeId names an actual episode. "main"
            // and "restart" act as markers for the main title, and "restart" also forces a start
            // at 0 further down.
            val epList = if (isSeries || (!episodeId.isNullOrBlank() && episodeId != "main" && episodeId != "restart")) {
                catalogueRepo.getEpisodes(contentId)
            } else {
                emptyList()
            }
            allEpisodes = epList
            currentEpisode = if (epList.isNotEmpty()) {
                // Matches by id, videoId or episode number as text, so "3" selects episode number
                // 3. An unmatched id falls back to the first episode in the list.
                epList.find { it.id == episodeId || it.videoId == episodeId || it.episodeNumber.toString() == episodeId } ?: epList.first()
            } else null

            val targetEpisode = currentEpisode
            // Gives, for example, "Show - Pilot", with "Series" used when the title info is
            // missing.
            val titleForPlayer = if (targetEpisode != null) {
                "${movieInfo?.title ?: "Series"} - ${targetEpisode.title}"
            } else {
                movieInfo?.title ?: "Flicka TV"
            }

            val uid = authRepo.getActiveUserId()
            // Without a signed-in user, the code stops before any entitlement, lock or checkout
            // call.
            if (uid.isNullOrBlank()) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Please sign in to watch this title."
                )
                return@launch
            }

            var hasAccess = false
            var isPremiumUser = false

            // A title with access type FREE or an episode priced at 0 is open to everyone.
            // Otherwise entitlements come from the API: premium unlocks everything, episodes go to
            // checkEpisodeAccess with the entitlements, and movies match the unlocked ids. A
            // failed response, a null body or an exception all count as no access.
            hasAccess = if (movieInfo?.accessType == AccessType.FREE || targetEpisode?.priceKes == 0) {
                true
            } else {
                try {
                    val entResponse = NetworkClient.apiService.getUserEntitlements(uid)
                    val ent = if (entResponse.isSuccessful) entResponse.body() else null
                    if (ent != null) {
                        isPremiumUser = ent.isPremium
                        if (ent.isPremium) {
                            true
                        } else {
                            if (targetEpisode == null) {
                                // Movie candidates are the ids from buildTargetCandidates plus the
                                // raw id, the id without its "dj-" prefix, videoId and vidId. They
                                // are compared case-insensitively against every unlocked id.
                                val legacyCandidates = buildTargetCandidates(contentId, movieInfo?.videoId, movieInfo?.vidId).toMutableSet()
                                legacyCandidates.add(contentId)
                                legacyCandidates.add(contentId.removePrefix("dj-"))
                                movieInfo?.videoId?.let { legacyCandidates.add(it) }
                                movieInfo?.vidId?.let { legacyCandidates.add(it) }
                                ent.unlockedContentIds.any { unlocked ->
                                    legacyCandidates.any { es -> es.equals(unlocked, ignoreCase = true) }
                                }
                            } else {
                                accessRepo.checkEpisodeAccess(contentId, targetEpisode, ent)
                            }
                        }
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    false
                }
            }

            // A second check goes through the access repository without the entitlements object.
            // Whole titles use checkAccess with a DJ access type and a fixed price of 10.
            if (!hasAccess) {
                if (targetEpisode == null) {
                    val accessType = if (isSeries) AccessType.DJ_SERIES else AccessType.DJ_MOVIE
                    val effectiveCheck = accessRepo.checkAccess(
                        contentId = contentId,
                        accessType = accessType,
                        priceKes = 10,
                        videoId = movieInfo?.videoId,
                        vidId = movieInfo?.vidId
                    )
                    hasAccess = effectiveCheck.result == AccessResult.ALLOWED
                } else {
                    hasAccess = accessRepo.checkEpisodeAccess(contentId, targetEpisode)
                }
            }

            if (!hasAccess) {
                // The price comes from the episode price, then the title price, then 10.
                val finalPrice = targetEpisode?.priceKes ?: movieInfo?.priceKes ?: 10
                // When no episode was resolved, the checkout targets episodeId if one was given,
                // or else the content id.
                val checkoutCId = targetEpisode?.id ?: targetEpisode?.videoId ?: (episodeId ?: contentId)
                // The checkout type is "series" only for a series with no resolved episode and no
                // episodeId; every other case buys as "movie".
                val checkoutType = if (targetEpisode == null && episodeId == null && isSeries) "series" else "movie"

                // Loading is cleared and the title and price are shown before the checkout
                // request, so the screen is not left on a spinner.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    title = titleForPlayer,
                    errorMessage = null,
                    priceKes = finalPrice
                )
                // Checkout runs in its own coroutine. No player is built here; the payment poll
                // calls initializePlayer again once payment completes.
                initiatePlayerCheckout(
                    cId = checkoutCId,
                    title = titleForPlayer,
                    contentTypeStr = checkoutType,
                    priceKes = finalPrice,
                    context = context,
                    contentId = contentId,
                    contentType = contentType,
                    episodeId = episodeId
                )
                return@launch
            }

            // Premium playback claims a per-device stream lock
            if (isPremiumUser) {
                // If the server answers with ok false, the other device's name is shown and
                // playback stops. A failed response, a null body or an exception lets playback
                // continue without setting streamLockUid, so no release is attempted later.
                try {
                    val lockResponse = NetworkClient.apiService.claimPlaybackLock(
                        mapOf(
                            "uid" to uid,
                            "deviceId" to deviceId,
                            "contentId" to contentId,
                            "deviceName" to "Flicka Android TV"
                        )
                    )
                    val lockBody = if (lockResponse.isSuccessful) lockResponse.body() else null
                    if (lockBody != null && !lockBody.ok) {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            activeDeviceName = lockBody.activeDevice ?: "another device"
                        )
                        return@launch
                    }
                    streamLockUid = uid
                } catch (e: Exception) {
                }
            }

            var streamUrl: String? = null
            // An episode uses its stream URL, then its download URL; a movie does the same with
            // its own fields. Blank strings are skipped.
            if (targetEpisode != null) {
                streamUrl = targetEpisode.streamUrl?.takeIf { it.isNotBlank() }
                    ?: targetEpisode.downloadUrl?.takeIf { it.isNotBlank() }
            } else {
                streamUrl = movieInfo?.streamUrl?.takeIf { it.isNotBlank() }
                    ?: movieInfo?.downloadUrl?.takeIf { it.isNotBlank() }
            }

            // A catalogue URL goes through resolveMediaUrl. Without one, the playback repository
            // is asked for authorization, and only an authorized answer with a non-blank URL is
            // used.
            val resolvedStreamUrl = if (!streamUrl.isNullOrBlank()) {
                CatalogueRepository.resolveMediaUrl(streamUrl)
            } else {
                val auth = try {
                    playbackRepo.requestPlaybackAuthorization(contentId, contentType, episodeId)
                } catch (e: Exception) {
                    null
                }
                if (auth != null && auth.authorized && !auth.streamUrl.isNullOrBlank()) {
                    CatalogueRepository.resolveMediaUrl(auth.streamUrl)
                } else {
                    null
                }
            }

            if (resolvedStreamUrl.isNullOrBlank()) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Streaming source is currently unavailable. Please try again later."
                )
                return@launch
            }

            // "restart" always starts at 0. Otherwise the saved position is looked up by episode
            // id, or by content id for a movie, and defaults to 0.
            val savedPositionMs = if (episodeId == "restart") {
                0L
            } else {
                val posKey = targetEpisode?.id ?: contentId
                catalogueRepo.getSavedPositionMs(posKey, contentId) ?: 0L
            }

            // Connections time out after 15 s and reads after 20 s. Cross-protocol redirects allow
            // a hop between http and https.
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("Flicka-TV-Player/1.0.0 (Linux; Android TV)")
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(20_000)
                .setAllowCrossProtocolRedirects(true)

            val dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
            val mediaSourceFactory = DefaultMediaSourceFactory(context)
                .setDataSourceFactory(dataSourceFactory)

            // The buffer holds at least 15 s and at most 50 s of media. Playback starts after 0.5
            // s is buffered and resumes after 1.5 s following a rebuffer. Time thresholds take
            // priority over the byte limit.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 50_000, 500, 1_500)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

            // The old player is released before the new one is built. It stays referenced by
            // player until the new one is assigned below.
            player?.release()
            val newPlayer = ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build()

            val mediaItem = MediaItem.fromUri(Uri.parse(resolvedStreamUrl))
            newPlayer.setMediaItem(mediaItem)

            newPlayer.addListener(object : Player.Listener {
                // Belongs to this listener only, so each new player gets its own single resume
                // seek.
                private var resumePending = true

                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_BUFFERING -> {
                            _uiState.value = _uiState.value.copy(isLoading = true)
                        }
                        Player.STATE_READY -> {
                            _uiState.value = _uiState.value.copy(
                                isLoading = false,
                                durationMs = newPlayer.duration.coerceAtLeast(0L)
                            )
                            // STATE_READY fires again after every rebuffer and seek, so the saved
                            // position is applied only at the first READY, while playback is still
                            // within its first 5 s. Otherwise each rebuffer, or a rewind to the
                            // start, would jump back to the saved spot.
                            if (resumePending && savedPositionMs > 5000L && newPlayer.currentPosition < 5000L) {
                                // For example, with a saved position of 120000 ms and a first
                                // READY at 0, playback seeks to 120000. A saved position of 3000
                                // ms is ignored and playback starts from the beginning.
                                newPlayer.seekTo(savedPositionMs)
                            }
                            resumePending = false
                        }
                        // The end of the media is the only trigger for auto-advance.
                        Player.STATE_ENDED -> {
                            _uiState.value = _uiState.value.copy(isPlaying = false)
                            tryAutoAdvanceNextEpisode()
                        }
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    _uiState.value = _uiState.value.copy(isPlaying = isPlaying)
                }

                // The player is kept and only the message is shown; retrying means calling
                // initializePlayer again.
                override fun onPlayerError(error: PlaybackException) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "Streaming playback encountered an error. Please retry."
                    )
                }
            })

            // The listener is attached before prepare, so the first BUFFERING and READY events
            // reach it.
            newPlayer.prepare()
            newPlayer.playWhenReady = true
            player = newPlayer

            _uiState.value = _uiState.value.copy(isLoading = false, title = titleForPlayer)
            // Started after player is assigned, because the saver reads the player property on
            // every tick.
            startProgressSaver()
        }
    }

    /**
     * Picks the episode numbered current plus one in any season, or else the first later-numbered
     * episode in the same season in list order. For example, from S1E4 it picks any E5, or else
     * the first S1 episode numbered above 4. Returns quietly when none exists.
     */
    private fun tryAutoAdvanceNextEpisode() {
        val current = currentEpisode ?: return
        val nextEp = allEpisodes.find { it.episodeNumber == current.episodeNumber + 1 }
            ?: allEpisodes.find { it.seasonNumber == current.seasonNumber && it.episodeNumber > current.episodeNumber }
            ?: return

        viewModelScope.launch {
            // Access is checked before the countdown appears. A locked next episode leaves the
            // viewer on the ended screen.
            val hasNextAccess = accessRepo.checkEpisodeAccess(contentId, nextEp)
            if (!hasNextAccess) {
                return@launch
            }

            _uiState.value = _uiState.value.copy(
                nextEpisodeCountdown = 5,
                nextEpisodeTitle = nextEp.title
            )

            // The countdown shows 5, then ticks 4 down to 0 once a second, about 5 s in all. It
            // stops early if nextEpisodeCountdown becomes null, which cancelAutoAdvance sets. At 0
            // it clears the fields and loads the next episode.
            countdownJob?.cancel()
            countdownJob = viewModelScope.launch {
                for (i in 4 downTo 0) {
                    delay(1000)
                    if (_uiState.value.nextEpisodeCountdown == null) {
                        return@launch
                    }
                    _uiState.value = _uiState.value.copy(nextEpisodeCountdown = i)
                }
                val ctx = currentContext ?: return@launch
                _uiState.value = _uiState.value.copy(
                    nextEpisodeCountdown = null,
                    nextEpisodeTitle = null
                )
                initializePlayer(ctx, contentId, currentContentType, nextEp.id)
            }
        }
    }

    /**
     * Cancelling the job stops the countdown. Clearing the fields also makes a still-running loop
     * return at its next null check.
     */
    fun cancelAutoAdvance() {
        countdownJob?.cancel()
        _uiState.value = _uiState.value.copy(
            nextEpisodeCountdown = null,
            nextEpisodeTitle = null
        )
    }

    /**
     * Uses the same next-episode rule as auto-advance but checks no access here. initializePlayer
     * runs its own checks and may open a checkout instead.
     */
    fun playNextEpisodeImmediately() {
        val current = currentEpisode ?: return
        val nextEp = allEpisodes.find { it.episodeNumber == current.episodeNumber + 1 }
            ?: allEpisodes.find { it.seasonNumber == current.seasonNumber && it.episodeNumber > current.episodeNumber }
            ?: return
        val ctx = currentContext ?: return

        countdownJob?.cancel()
        _uiState.value = _uiState.value.copy(
            nextEpisodeCountdown = null,
            nextEpisodeTitle = null
        )
        initializePlayer(ctx, contentId, currentContentType, nextEp.id)
    }

    /**
     * Every 500 ms, position, duration and playing state are copied into the UI state. Progress is
     * saved only while playing, with a known duration, after moving at least 15 s from the last
     * save in either direction. For example, from a last save at 0, position 15200 saves; a seek
     * from 60000 back to 40000 also saves.
     */
    private fun startProgressSaver() {
        progressSaveJob?.cancel()
        progressSaveJob = viewModelScope.launch {
            var lastSavedMs = 0L
            while (isActive) {
                delay(500)
                player?.let { p ->
                    val pos = p.currentPosition
                    val dur = p.duration.coerceAtLeast(0L)
                    val playing = p.isPlaying
                    _uiState.value = _uiState.value.copy(
                        isPlaying = playing,
                        positionMs = pos,
                        durationMs = dur
                    )
                    
                    if (playing && dur > 0 && (pos - lastSavedMs).absoluteValue >= 15_000L) {
                        // Progress is stored under contentId with the current UI title and an
                        // empty poster.
                        catalogueRepo.saveWatchProgress(
                            contentId = contentId,
                            title = _uiState.value.title,
                            poster = "",
                            positionMs = pos,
                            durationMs = dur
                        )
                        lastSavedMs = pos
                    }
                }
            }
        }
    }

    /**
     * isPlaying is set right away for a quick UI response, and onIsPlayingChanged and the saver
     * loop update it again later.
     */
    fun togglePlayPause() {
        player?.let { p ->
            if (p.isPlaying) {
                p.pause()
                _uiState.value = _uiState.value.copy(isPlaying = false)
            } else {
                p.play()
                _uiState.value = _uiState.value.copy(isPlaying = true)
            }
        }
    }

    /**
     * Negative seconds rewind. The target is clamped to the range 0 to duration, so at 10 s a jump
     * of -30 lands on 0.
     */
    fun seekRelative(seconds: Long) {
        player?.let { p ->
            val duration = p.duration.coerceAtLeast(0L)
            var nextPos = p.currentPosition + (seconds * 1000L)
            nextPos = nextPos.coerceIn(0L, duration)
            p.seekTo(nextPos)
            _uiState.value = _uiState.value.copy(positionMs = nextPos)
        }
    }

    fun setControlsVisibility(visible: Boolean) {
        _uiState.value = _uiState.value.copy(controlsVisible = visible)
    }

    private fun releaseStreamLock() {
        val uid = streamLockUid ?: return
        // Its own scope: this runs from onCleared, when viewModelScope is already cancelled.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Any error from the release call is ignored.
                NetworkClient.apiService.releasePlaybackLock(uid, deviceId)
            } catch (e: Exception) {
            }
            // Cleared after the call whether it succeeded or not, so a second release does
            // nothing.
            streamLockUid = null
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The jobs are cancelled first so that no countdown or poll can call initializePlayer
        // while the lock and the player are released.
        progressSaveJob?.cancel()
        countdownJob?.cancel()
        checkoutPollJob?.cancel()
        releaseStreamLock()
        player?.release()
        player = null
    }

    /**
     * Stops polling, hides the checkout and leaves a message telling the viewer to unlock the
     * title on their phone.
     */
    fun dismissCheckout() {
        checkoutPollJob?.cancel()
        _uiState.value = _uiState.value.copy(
            checkoutSession = null,
            showCheckout = false,
            errorMessage = "Playback access required. Please unlock this title on your phone to watch."
        )
    }

    /**
     * Creates a checkout session on the server and shows a QR URL built from the session token,
     * the content id and "dj_" plus the type, then starts polling. If the request fails, a local
     * session named from the current time is shown with a URL that has no session token, and no
     * polling starts.
     */
    private fun initiatePlayerCheckout(
        cId: String,
        title: String?,
        contentTypeStr: String,
        priceKes: Int,
        context: Context,
        contentId: String,
        contentType: String,
        episodeId: String?
    ) {
        viewModelScope.launch {
            // Cancels any earlier poll, so only one checkout is polled at a time.
            checkoutPollJob?.cancel()
            // A missing ID token is sent as an empty bearer value.
            val userToken = authRepo.getIdToken() ?: ""
            val actUid = authRepo.getActiveUserId()

            try {
                val resp = NetworkClient.apiService.createTVCheckout(
                    token = "Bearer $userToken",
                    request = TVCheckoutRequest(
                        contentId = cId,
                        contentTitle = title.orEmpty(),
                        contentType = contentTypeStr,
                        priceKes = priceKes,
                        userId = actUid
                    )
                )
                if (resp.isSuccessful) {
                    val body = resp.body()
                    if (body != null) {
                        val qrUrl = "https://checkout.example/checkout?tv_session=${body.sessionToken}&contentId=$cId&type=dj_$contentTypeStr"
                        val session = TVCheckoutSession(
                            sessionToken = body.sessionToken,
                            checkoutUrl = qrUrl
                        )
                        _uiState.value = _uiState.value.copy(
                            checkoutSession = session,
                            showCheckout = true,
                            errorMessage = null,
                            priceKes = priceKes
                        )
                        startPollingPlayerPayment(body.sessionToken, context, contentId, contentType, episodeId)
                        return@launch
                    }
                }
            } catch (e: Exception) {
            }

            // showCheckout is not set on this path; it keeps whatever value it had before.
            val offlineSession = TVCheckoutSession(
                sessionToken = "tv_${System.currentTimeMillis()}",
                checkoutUrl = "https://checkout.example/checkout?contentId=$cId&type=dj_$contentTypeStr"
            )
            _uiState.value = _uiState.value.copy(
                checkoutSession = offlineSession,
                errorMessage = null,
                priceKes = priceKes
            )
        }
    }

    private fun startPollingPlayerPayment(
        sessionToken: String,
        context: Context,
        contentId: String,
        contentType: String,
        episodeId: String?
    ) {
        // Polls every 3 s, up to 100 tries, which is about 5 minutes. On "completed" it hides the
        // checkout and calls initializePlayer with the original arguments, which checks access
        // again. Errors are ignored and still use up a try.
        checkoutPollJob = viewModelScope.launch {
            var retries = 0
            while (isActive && retries < 100) {
                delay(3000)
                retries++
                try {
                    val resp = NetworkClient.apiService.pollTVCheckout(sessionToken)
                    if (resp.isSuccessful && resp.body()?.status == "completed") {
                        _uiState.value = _uiState.value.copy(showCheckout = false, checkoutSession = null)
                        initializePlayer(context, contentId, contentType, episodeId)
                        break
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
