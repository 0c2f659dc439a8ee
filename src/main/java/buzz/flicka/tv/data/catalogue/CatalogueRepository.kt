/*
 * Builds and caches the catalogue of translated movies and series, keeping the lists in companion
 * state that every instance shares. The first call to getMovies, getSeries or getEpisodes runs
 * ensureLoaded. Under a lock on the companion, it parses the bundled asset, registers Firestore
 * snapshot listeners on "movies" and "shows", and launches one fetch of the remote catalogue JSON.
 * Each source merges its items by id into cachedMovies and cachedSeries and publishes the result
 * through moviesFlow and seriesFlow. When both lists are still empty, a one-off Firestore query
 * runs, and after it hardcoded lists fill any list that is still empty. Episode lists come from
 * the parsed series, a Firestore sub-collection or generated placeholders, and watch progress is
 * stored in "watch_progress" documents whose id is the user id and content id joined by an
 * underscore.
 */
package buzz.flicka.tv.data.catalogue

import android.content.Context
import android.util.Log
import buzz.flicka.tv.FlickaTVApplication
import buzz.flicka.tv.core.auth.TVAuthRepository
import buzz.flicka.tv.data.model.AccessType
import buzz.flicka.tv.data.model.DJItem
import buzz.flicka.tv.data.model.EpisodeItem
import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.data.model.WatchProgressItem
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * CatalogueRepository — reads DJ content from multiple sources.
 *
 * Data flow:
 * 1. On first getMovies()/getSeries()/getEpisodes() call: reads bundled djCatalogue.json from assets.
 * 2. Starts a Firestore listener on "movies" and "shows" collections.
 * 3. Once Firestore sends data: updates the in-memory cache AND emits to StateFlow.
 * 4. UI collects moviesFlow / seriesFlow — content appears automatically.
 *
 * The in-memory cache is shared across all instances.
 */
class CatalogueRepository(
    private val context: Context = FlickaTVApplication.instance
) {
    /**
     * Holds the caches, flags, flows and background scope. Because they live in the companion,
     * every CatalogueRepository instance reads and writes the same state, and the load and merge
     * steps lock on the companion object itself.
     */
    companion object {
        // Settings: -Dflicka.catalogue.url and -Dflicka.media.base override these addresses.
        private val REMOTE_CATALOGUE_URL = System.getProperty("flicka.catalogue.url", "https://catalogue.example/data/djCatalogue.json")
        /**
         * The system property is read once, when the companion is first initialised, so setting it
         * later has no effect. resolveMediaUrl and the generated episode URLs join paths onto this
         * base with a single slash.
         */
        val CLOUDFLARE_WORKER_BASE: String = System.getProperty("flicka.media.base", "https://api.catalogue.example")

        /**
         * A null value means no source has filled the list yet, and getMovies and getSeries turn
         * null into an empty list. Every writer assigns a whole new list instead of mutating it,
         * so a reader that holds an earlier reference keeps a consistent snapshot.
         */
        private var cachedMovies:          List<MovieItem>?        = null
        private var cachedSeries:          List<MovieItem>?        = null
        /**
         * Catalogue series are stored under both the plain vidId and the "dj-" prefixed form,
         * while getEpisodes stores lists under the exact id the caller passed. It is a concurrent
         * map because getEpisodes writes to it outside the companion lock.
         */
        private var cachedEpisodesMap:     MutableMap<String, List<EpisodeItem>> = java.util.concurrent.ConcurrentHashMap()
        /**
         * ensureLoaded checks and sets this flag under the companion lock, so the two snapshot
         * listeners are registered at most once per process.
         */
        private var isFirestoreSyncStarted = false
        /**
         * Becomes true only at the end of a complete asset parse. A missing or malformed asset
         * leaves it false, so the next ensureLoaded reads the asset again.
         */
        private var assetLoaded            = false
        /**
         * Set before the fetch is launched, so the remote catalogue is requested at most once per
         * process, even when that request fails.
         */
        private var remoteFetchDone        = false

        /**
         * The SupervisorJob stops one failed child from cancelling the whole scope. Nothing in
         * this class cancels the scope, so work launched on it can outlive the caller that started
         * it.
         */
        private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Resolves a mediaUrl or streamUrl that might be a relative path to a full URL. */
        fun resolveMediaUrl(raw: String?): String {
            // Null, empty or whitespace-only input gives "", which is also what the parsers store
            // when an item has no stream URL.
            if (raw.isNullOrBlank()) return ""
            return when {
                // Absolute http and https URLs pass through unchanged, whatever host they name.
                raw.startsWith("http://") || raw.startsWith("https://") -> raw
                // Both "/media/a.mp4" and "media/a.mp4" resolve to the same address: the base,
                // then "/media/a.mp4". The else branch adds the missing slash.
                raw.startsWith("/") -> CLOUDFLARE_WORKER_BASE + raw
                else -> "$CLOUDFLARE_WORKER_BASE/$raw"
            }
        }

        /**
         * Sorts catalogue lists newest first: by release date string when the dates differ,
         * undated items last, otherwise by the numeric digits of the id.
         */
        fun sortCatalogueItems(items: List<buzz.flicka.tv.data.model.MovieItem>): List<buzz.flicka.tv.data.model.MovieItem> {
            // sortedWith is a stable sort. Two items with the same date and the same id digits,
            // such as "dj-5" and "5", keep their input order. The merge code relies on this when
            // it puts new items first.
            return items.sortedWith { m1, m2 ->
                val d1 = m1.releaseDate ?: ""
                val d2 = m2.releaseDate ?: ""
                // Dates compare as strings, which gives newest first only for same-format values
                // such as yyyy-MM-dd; a blank date compares lowest, so undated items go after
                // dated ones. When both dates are equal, the id digits decide: "dj-16104" yields
                // 16104 and sorts before "16021". An id with no digits, or with more digits than a
                // Long holds, counts as 0 and goes after any positive id.
                if (d1 != d2) {
                    d2.compareTo(d1) // descending lexicographical
                } else {
                    val n1 = m1.id.filter { it.isDigit() }.toLongOrNull() ?: 0L
                    val n2 = m2.id.filter { it.isDigit() }.toLongOrNull() ?: 0L
                    n2.compareTo(n1) // descending numeric (larger # is newer)
                }
            }
        }

        // ── StateFlows — UI collects these for automatic updates ──────────────
        // Emit an empty list initially; bundled asset + Firestore will update them.
        private val _moviesFlow = kotlinx.coroutines.flow.MutableStateFlow<List<buzz.flicka.tv.data.model.MovieItem>>(emptyList())
        /**
         * A StateFlow only emits when the new value is not equal to the current one. Assigning an
         * equal list, for example after a snapshot that changed nothing, does not wake collectors.
         */
        val moviesFlow: kotlinx.coroutines.flow.StateFlow<List<buzz.flicka.tv.data.model.MovieItem>> = _moviesFlow.asStateFlow()

        private val _seriesFlow = kotlinx.coroutines.flow.MutableStateFlow<List<buzz.flicka.tv.data.model.MovieItem>>(emptyList())
        val seriesFlow: kotlinx.coroutines.flow.StateFlow<List<buzz.flicka.tv.data.model.MovieItem>> = _seriesFlow.asStateFlow()

        // ── Official DJ entries (hardcoded) ───────────────────────────────────
        private val DJS = listOf(
            DJItem("dj-afro",    "DJ Afro",    "The Godfather of Kenyan Street Commentary", "https://media.catalogue.example/media/videoImage/1000293840.webp"),
            DJItem("dj-smith",   "DJ Smith",   "Explosive Action & Blockbuster Specialist", "https://media.catalogue.example/media/videoImage/1000205366.webp"),
            DJItem("dj-migo",    "DJ Migo",    "Urban Sheng & Fast-Paced Comedy",           "https://media.catalogue.example/media/videoImage/1000192571.webp"),
            DJItem("dj-lenny",   "DJ Lenny",   "Crime, Mystery & Psychological Thrillers",  "https://media.catalogue.example/media/videoImage/1000192413.webp"),
            DJItem("dj-bismuth", "DJ Bismuth", "Long-Running Series & Epic Fantasy",        "https://media.catalogue.example/media/videoImage/1000191170.webp"),
            DJItem("dj-dhave",   "DJ Dhave",   "Martial Arts & Kung Fu Blockbusters",       "https://media.catalogue.example/media/videoImage/1000202706.webp"),
            DJItem("dj-star",    "DJ Star",    "Sci-Fi, Superhero & Fantasy",               "https://media.catalogue.example/media/videoImage/1000105836.jpeg"),
            DJItem("dj-sky",     "DJ Sky",     "Warfare & High-Altitude Action",            "https://media.catalogue.example/media/videoImage/1000191468.webp"),
            DJItem("dj-fly",     "DJ Fly",     "Adrenaline & Car Chases",                   "https://media.catalogue.example/media/videoImage/1000233492.webp"),
            DJItem("dj-jemedy",  "DJ Jemedy",  "Classic Street Dubbing & Drama",            "https://media.catalogue.example/media/videoImage/1000210889.webp")
        )

        /**
         * Returns the fixed DJ list. It does not depend on any loaded source and needs no
         * ensureLoaded call.
         */
        fun getDJS(): List<DJItem> = DJS
    }

    /**
     * Both properties delegate to the companion flows, so collectors see the same stream whichever
     * instance they got it from.
     */
    val moviesFlow: StateFlow<List<MovieItem>> get() = Companion.moviesFlow

    val seriesFlow: StateFlow<List<MovieItem>> get() = Companion.seriesFlow

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Returns movies immediately from cache/asset, or triggers Firestore fetch.
     * The Firestore snapshot listener will update [moviesFlow] as data arrives —
     * the UI should use [moviesFlow] to receive live Most Recent updates.
     */
    suspend fun getMovies(): List<MovieItem> {
        ensureLoaded()
        // Sorts a fresh copy on every call. fetchInitialFirestoreData stores its lists unsorted,
        // so this sort keeps the returned order newest first whichever source filled the cache.
        return cachedMovies?.let { sortCatalogueItems(it) } ?: emptyList()
    }

    suspend fun getSeries(): List<MovieItem> {
        ensureLoaded()
        return cachedSeries?.let { sortCatalogueItems(it) } ?: emptyList()
    }

    /**
     * Reads only what is already cached and does not call ensureLoaded, so it returns null until
     * some source has loaded. Movies are searched before series, and the first match wins.
     */
    fun getMovieById(id: String): MovieItem? {
        // The anchored pattern strips only a leading "dj-". For example, "dj-500" becomes "500",
        // which is then compared with id, vidId and videoId, while the raw id is still compared
        // with id.
        val sanitizedId = id.replace(Regex("^dj-"), "")
        return cachedMovies?.find { it.id == id || it.id == sanitizedId || it.vidId == sanitizedId || it.videoId == sanitizedId }
            ?: cachedSeries?.find { it.id == id || it.id == sanitizedId || it.vidId == sanitizedId || it.videoId == sanitizedId }
    }

    // ── Initial load ──────────────────────────────────────────────────────────

    private suspend fun ensureLoaded() = withContext(Dispatchers.IO) {
        // Steps 1 to 2.5 run under one lock, so concurrent first calls load, register, fetch once.
        synchronized(Companion) {
            // Step 1: Load bundled asset data
            if (!assetLoaded) {
                // The asset is parsed while the lock is held, so concurrent first callers wait.
                // They then see the asset's lists instead of racing to parse the asset themselves.
                loadFromAssets()
            }

            // Step 2: Start Firestore snapshot listener in background
            // Data will appear in moviesFlow/seriesFlow once it arrives — never blocks
            if (!isFirestoreSyncStarted) {
                startFirestoreSync()
                // Set only after both listeners are registered. An exception from registration
                // leaves the flag false, so a later call tries again.
                isFirestoreSyncStarted = true
            }

            // Step 2.5: Fetch remote catalogue in background — merges any new content
            // not yet bundled in the APK. Failures are only logged (bundled content still shows).
            if (!remoteFetchDone) {
                remoteFetchDone = true
                // The fetch runs on repoScope and does not delay this call. Its results reach
                // callers later, through the cache and the flows.
                repoScope.launch { fetchRemoteCatalogue() }
            }
        }

        // Step 3: If BOTH lists are empty, do a one-time fetch to prevent a completely blank UI
        val moviesEmpty = cachedMovies.isNullOrEmpty()
        // These reads happen after the lock is released. A suspending call such as
        // fetchInitialFirestoreData cannot run inside a synchronized block, so step 3 has to sit
        // outside it.
        val seriesEmpty = cachedSeries.isNullOrEmpty()
        if (moviesEmpty && seriesEmpty) {
            // Runs only when neither list has any items. Once it finishes, both lists hold at
            // least the fallback items, so later calls skip this step.
            fetchInitialFirestoreData()
        }
    }

    /**
     * Fetches the remote djCatalogue.json, parses it and prepends any new items
     * that are not already in cachedMovies / cachedSeries.
     */
    internal fun fetchRemoteCatalogue() {
        // Runs on repoScope. Every failure, including a malformed body, is logged and swallowed.
        // Existing cache entries are never updated here, only added to. The connection is
        // disconnected on every path.
        var connection: HttpURLConnection? = null
        // A blocking call that must run off the main thread. Here it only runs on repoScope, which
        // uses the IO dispatcher.
        try {
            connection = (URL(REMOTE_CATALOGUE_URL).openConnection() as HttpURLConnection)
            // Timeouts are in milliseconds: 10 seconds to connect and 15 seconds between reads, so
            // a stalled server ends in a caught exception instead of a hung coroutine.
            connection.connectTimeout = 10_000
            connection.readTimeout    = 15_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "FlickaTV/1.0 Android")
            // Any status other than 200, including other 2xx codes, ends the fetch without
            // parsing. The finally block still disconnects.
            if (connection.responseCode != 200) return

            // Reads the whole body into memory as one string. Kotlin's bufferedReader decodes as
            // UTF-8 by default.
            val json = connection.inputStream.bufferedReader().use { it.readText() }

            // JSONObject throws on a body that is not a JSON object, and that exception lands in
            // the catch below.
            parseAndMergeCatalogueJson(JSONObject(json))
            // Written whenever the body parses as a JSON object, whether or not any item was
            // merged, because parseAndMergeCatalogueJson catches its own errors.
            Log.i("CatalogueRepo", "Remote catalogue refreshed successfully")
        } catch (e: Exception) {
            Log.w("CatalogueRepo", "Remote catalogue fetch failed (using bundled): ${e.message}")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Parses catalogue JSON data structure and adds/merges new IDs into the main repository registries.
     */
    private fun parseAndMergeCatalogueJson(root: JSONObject) {
        try {
            // Collects the episode videoIds seen in this payload's series only. The movie loop
            // then skips movies that already appear as an episode here.
            val bundledVidIds = mutableSetOf<String>()
            val newSeries = mutableListOf<MovieItem>()

            // A missing "series" array is not an error. The let block is skipped and newSeries
            // stays empty.
            root.optJSONArray("series")?.let { seriesArr ->
                for (i in 0 until seriesArr.length()) {
                    val item          = seriesArr.optJSONObject(i) ?: continue
                    val title         = item.optString("title").takeIf { it.isNotBlank() } ?: continue
                    // The title check ignores case, so any title containing that phrase in any
                    // capitalisation is dropped.
                    if (title.lowercase().contains("how to get offers in our app")) continue
                    val vidId         = item.optString("vidId").takeIf { it.isNotBlank() }
                        ?: item.optInt("vidId", -1).takeIf { it > 0 }?.toString() ?: continue
                    val poster        = item.optString("image").takeIf { it.isNotBlank() } ?: ""
                    val description   = item.optString("synopsis").takeIf { it.isNotBlank() } ?: ""
                    // A missing pricePerSeason gives 10. The same default is used for each episode
                    // "price" below.
                    val price         = item.optInt("pricePerSeason", 10)
                    val djName        = item.optString("djName").takeIf { it.isNotBlank() }
                    val djId          = item.optString("djId").takeIf { it.isNotBlank() }
                    val seasons       = item.optJSONArray("seasons")
                    val episodesList  = mutableListOf<EpisodeItem>()

                    if (seasons != null) {
                        for (sIdx in 0 until seasons.length()) {
                            val seasonObj   = seasons.optJSONObject(sIdx) ?: continue
                            // When season_number is missing, the position in the array counts from
                            // 1. The second season object then becomes season 2.
                            val seasonNum   = seasonObj.optInt("season_number", sIdx + 1)
                            val episodesArr = seasonObj.optJSONArray("episodes") ?: continue
                            for (eIdx in 0 until episodesArr.length()) {
                                val epObj      = episodesArr.optJSONObject(eIdx) ?: continue
                                val epNum      = epObj.optInt("episode_number", eIdx + 1)
                                val epTitle    = epObj.optString("name").takeIf { it.isNotBlank() } ?: "Part $epNum"
                                val epOverview = "Kenyan DJ translated episode narrated by ${djName ?: "DJ"}."
                                val epPoster   = poster
                                // A numeric videoId such as 77 becomes "77". Only non-blank ids
                                // are recorded for the movie duplicate check.
                                val epVidId    = epObj.opt("videoId")?.toString()
                                    ?.also { if (it.isNotBlank()) bundledVidIds.add(it) }
                                val streamUrl  = epObj.optString("streamUrl").takeIf { it.isNotBlank() }
                                    ?: epObj.optString("stream_url").takeIf { it.isNotBlank() }
                                val epPrice    = epObj.optInt("price", 10)
                                // With vidId "500", an episode with videoId "77" gets the id
                                // "500_77". One without a videoId, numbered 2, gets "500_ep2".
                                val epId       = if (!epVidId.isNullOrBlank()) "${vidId}_${epVidId}" else "${vidId}_ep$epNum"

                                // Every episode reuses the series poster as its image and builds
                                // its description from djName, or from "DJ" when djName is absent.
                                episodesList.add(EpisodeItem(
                                    id            = epId,
                                    episodeNumber = epNum,
                                    seasonNumber  = seasonNum,
                                    title         = epTitle,
                                    description   = epOverview,
                                    imageUrl      = epPoster,
                                    videoId       = epVidId,
                                    vidId         = vidId,
                                    videoUrl      = resolveMediaUrl(streamUrl),
                                    priceKes      = epPrice
                                ))
                            }
                        }
                    }

                    // This fallback also runs when seasons exist but none holds a parseable
                    // episode.
                    if (episodesList.isEmpty()) {
                        // The count comes from episodesCount, then totalParts, then 3, and is
                        // raised to at least 1. With episodesCount 0 this gives one episode; with
                        // neither key it gives three.
                        val epCount = item.optInt("episodesCount", item.optInt("totalParts", 3)).coerceAtLeast(1)
                        for (epNum in 1..epCount) {
                            val epId        = "${vidId}_ep$epNum"
                            val epTitle     = "$title - Part $epNum"
                            val epOverview  = "Kenyan DJ translated episode narrated by ${djName ?: "DJ"}."
                            // Generated episodes point at the base, then
                            // /media/stream/{vidId}/ep{n}.mp4. For vidId "500", part 2 is
                            // ".../media/stream/500/ep2.mp4".
                            val epUrl       = "$CLOUDFLARE_WORKER_BASE/media/stream/$vidId/ep$epNum.mp4"
                            episodesList.add(EpisodeItem(
                                id            = epId,
                                episodeNumber = epNum,
                                seasonNumber  = 1,
                                title         = epTitle,
                                description   = epOverview,
                                imageUrl      = poster,
                                videoUrl      = epUrl,
                                priceKes      = 10
                            ))
                        }
                    }

                    // Both keys map to the same list. This replaces any earlier list for the
                    // series, even when the merge below drops the series itself because its id is
                    // already cached.
                    cachedEpisodesMap[vidId] = episodesList
                    cachedEpisodesMap["dj-$vidId"] = episodesList

                    // Series from the JSON have no releaseDate. Among themselves they sort by id
                    // digits, and dated items from Firestore sort ahead of them.
                    newSeries.add(MovieItem(
                        id              = vidId,
                        title           = title,
                        description     = description,
                        thumbnail       = poster,
                        imageUrl        = poster,
                        priceKes        = price,
                        isDJ            = true,
                        djName          = djName,
                        djId            = djId,
                        vidId           = vidId,
                        accessType      = AccessType.DJ_SERIES,
                        isDJSeries      = true,
                        totalParts      = if (episodesList.isNotEmpty()) episodesList.size else seasons?.length() ?: 1,
                        genres          = listOf("Series", "Translated")
                    ))
                }
            }

            // ── Merge movies ─────────────────────────────────────────────────
            val newMovies = mutableListOf<MovieItem>()
            // Parsed after the series, so bundledVidIds is complete before any movie is checked
            // against it.
            root.optJSONArray("movies")?.let { moviesArr ->
                for (i in 0 until moviesArr.length()) {
                    val item         = moviesArr.optJSONObject(i) ?: continue
                    val title        = item.optString("title").takeIf { it.isNotBlank() } ?: continue
                    val vidId        = item.optString("vidId").takeIf { it.isNotBlank() }
                        ?: item.optInt("vidId", -1).takeIf { it > 0 }?.toString()
                    val jsonVideoId  = item.optString("videoId").takeIf { it.isNotBlank() }
                    // A movie needs an explicit videoId or a vidId, and the chosen value becomes
                    // its id. For example, vidId "900" with no videoId gives the id "900".
                    val videoId      = jsonVideoId ?: vidId ?: continue
                    // Only an explicit videoId is checked against the episode set. A movie whose
                    // id came from vidId alone is kept, even if an episode shares that value.
                    if (jsonVideoId != null && jsonVideoId in bundledVidIds) continue
                    if (title.lowercase().contains("how to get offers in our app")) continue
                    val poster       = item.optString("image").takeIf { it.isNotBlank() } ?: ""
                    val description  = item.optString("synopsis").takeIf { it.isNotBlank() } ?: ""
                    val price        = item.optInt("price", 10)
                    val streamUrl    = item.optString("streamUrl").takeIf { it.isNotBlank() }
                        ?: item.optString("stream_url").takeIf { it.isNotBlank() }
                    val djName       = item.optString("djName").takeIf { it.isNotBlank() }
                    val djId         = item.optString("djId").takeIf { it.isNotBlank() }

                    // The rating is fixed at 8.5. releaseDate keeps the first ten characters of
                    // dateUploaded, so "2024-03-05T10:00:00Z" becomes "2024-03-05".
                    newMovies.add(MovieItem(
                        id          = videoId,
                        title       = title,
                        description = description,
                        thumbnail   = poster,
                        imageUrl    = poster,
                        releaseDate = item.optString("dateUploaded").takeIf { it.isNotBlank() }?.take(10),
                        rating      = 8.5,
                        priceKes    = price,
                        isDJ        = true,
                        djName      = djName,
                        djId        = djId,
                        vidId       = vidId ?: videoId,
                        videoId     = videoId,
                        mediaUrl    = resolveMediaUrl(streamUrl),
                        accessType  = AccessType.DJ_MOVIE,
                        isDJSeries  = false,
                        genres      = listOf("Action", "Translated")
                    ))
                }
            }

            // Merge new movies into cache
            if (newMovies.isNotEmpty()) synchronized(Companion) {
                // The cache is read and replaced under the companion lock, so this merge cannot
                // interleave with a snapshot listener merge or with the asset load.
                val current = cachedMovies ?: emptyList()
                val currentIds = current.map { it.id }.toSet()
                // An id that is already cached keeps the cached version. If cached ids are
                // {"1","2"} and the payload has {"2","3"}, only "3" is added.
                val genuinelyNew = newMovies.filter { it.id !in currentIds }
                if (genuinelyNew.isNotEmpty()) {
                    // New items go in front before the stable sort, so on an exact date and id tie
                    // they come first.
                    cachedMovies = sortCatalogueItems(genuinelyNew + current)
                    _moviesFlow.value = cachedMovies!!
                }
            }

            // Merge new series into cache
            if (newSeries.isNotEmpty()) synchronized(Companion) {
                // Series merge the same way as movies: only ids not already in cachedSeries are
                // added, and existing entries are kept as they are.
                val currentSeries = cachedSeries ?: emptyList()
                val currentSeriesIds = currentSeries.map { it.id }.toSet()
                val genuinelyNewSeries = newSeries.filter { it.id !in currentSeriesIds }
                if (genuinelyNewSeries.isNotEmpty()) {
                    cachedSeries = sortCatalogueItems(genuinelyNewSeries + currentSeries)
                    _seriesFlow.value = cachedSeries!!
                }
            }
        } catch (e: Exception) {
            // A failure here means neither list is merged. Episode lists already written to
            // cachedEpisodesMap for earlier series in the same payload stay in the map.
            Log.w("CatalogueRepo", "parseAndMergeCatalogueJson failed: ${e.message}")
        }
    }

    // ── Bundled asset — instant, no network required ──────────────────────────

    private fun loadFromAssets() {
        try {
            // A missing asset returns from loadFromAssets itself, not just from this inner
            // expression, and leaves assetLoaded false.
            val json = try {
                context.assets.open("djCatalogue.json")
                    .bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                Log.w("CatalogueRepo", "Asset load failed: ${e.message}")
                return
            }

            // A malformed asset throws here and lands in the outer catch, so the caches and flows
            // are not touched.
            val root            = JSONObject(json)
            val bundledVidIds   = mutableSetOf<String>()

            // ── Parse series from JSON ────────────────────────────────────────
            val seriesArr  = root.optJSONArray("series")
            val seriesList = mutableListOf<MovieItem>()
            if (seriesArr != null) {
                for (i in 0 until seriesArr.length()) {
                    val item          = seriesArr.optJSONObject(i) ?: continue
                    val title         = item.optString("title").takeIf { it.isNotBlank() } ?: continue
                    val vidId         = item.optString("vidId").takeIf { it.isNotBlank() }
                        ?: item.optInt("vidId", -1).takeIf { it > 0 }?.toString() ?: continue
                    val poster        = item.optString("image").takeIf { it.isNotBlank() } ?: ""
                    val description   = item.optString("synopsis").takeIf { it.isNotBlank() } ?: ""
                    val price         = item.optInt("pricePerSeason", 10)
                    val djName        = item.optString("djName").takeIf { it.isNotBlank() }
                    val djId          = item.optString("djId").takeIf { it.isNotBlank() }
                    
                    // Unlike the remote parser, this parser reads every field before applying the
                    // title filter. The filter itself works the same way.
                    if (title.lowercase().contains("how to get offers in our app")) continue

                    val seasons       = item.optJSONArray("seasons")
                    // This counts season objects, not episodes. For example, two seasons give 2.
                    val totalEpisodes = seasons?.length() ?: 1

                    // ── Parse nested episodes from this series to the episodes cache ──
                    val episodesList = mutableListOf<EpisodeItem>()
                    if (seasons != null) {
                        for (sIdx in 0 until seasons.length()) {
                            val seasonObj = seasons.optJSONObject(sIdx) ?: continue
                            val sNum = seasonObj.optInt("season_number", sIdx + 1)
                            val eArr  = seasonObj.optJSONArray("episodes") ?: continue
                            for (eIdx in 0 until eArr.length()) {
                                val ep = eArr.optJSONObject(eIdx) ?: continue
                                val epNum = ep.optInt("episode_number", eIdx + 1)
                                val epName = ep.optString("name").takeIf { it.isNotBlank() }
                                    ?: "Part $epNum"
                                val epVideoId = ep.opt("videoId")?.toString()
                                // Episodes with a videoId go into the set that the movie loop
                                // below checks for duplicates.
                                if (!epVideoId.isNullOrBlank()) bundledVidIds.add(epVideoId)
                                val epStreamUrl = ep.optString("streamUrl").takeIf { it.isNotBlank() }
                                    ?: ep.optString("stream_url").takeIf { it.isNotBlank() }
                                val epPrice = ep.optInt("price", 10)
                                
                                // The fields match those built in parseAndMergeCatalogueJson,
                                // including the id rule: "500_77" with a videoId, "500_ep2"
                                // without one. A bundled episode and a remote episode for the same
                                // item therefore get the same id.
                                episodesList.add(
                                    EpisodeItem(
                                        id            = if (!epVideoId.isNullOrBlank()) "${vidId}_$epVideoId" else "${vidId}_ep$epNum",
                                        episodeNumber = epNum,
                                        seasonNumber  = sNum,
                                        title         = epName,
                                        description   = "Kenyan DJ translated episode narrated by ${djName ?: "DJ"}.",
                                        imageUrl      = poster,
                                        imageCircularUrl = null,
                                        videoId       = epVideoId,
                                        vidId         = vidId,
                                        videoUrl      = resolveMediaUrl(epStreamUrl),
                                        priceKes      = epPrice
                                    )
                                )
                            }
                        }
                    }

                    // Fallback if no episodes are inside the series object in the catalogue
                    if (episodesList.isEmpty()) {
                        // The same count rule applies as for remote series: episodesCount, then
                        // totalParts, then 3, with a minimum of 1.
                        val epCount = item.optInt("episodesCount", item.optInt("totalParts", 3)).coerceAtLeast(1)
                        for (epNum in 1..epCount) {
                            val epId = "${vidId}_ep$epNum"
                            val epName = "$title - Part $epNum"
                            episodesList.add(
                                EpisodeItem(
                                    id            = epId,
                                    episodeNumber = epNum,
                                    seasonNumber  = 1,
                                    title         = epName,
                                    description   = "Kenyan DJ translated episode narrated by ${djName ?: "DJ"}.",
                                    imageUrl      = poster,
                                    imageCircularUrl = null,
                                    videoUrl      = "$CLOUDFLARE_WORKER_BASE/media/stream/$vidId/ep$epNum.mp4",
                                    priceKes      = 10
                                )
                            )
                        }
                    }

                    // Later remote or asset parses replace this entry. The Firestore listeners
                    // never write episode lists.
                    cachedEpisodesMap[vidId] = episodesList
                    cachedEpisodesMap["dj-$vidId"] = episodesList

                    // totalParts equals the number of episodes. For example, two seasons holding 4
                    // and 6 parsed episodes give 10.
                    seriesList.add(MovieItem(
                        id              = vidId,
                        title           = title,
                        description     = description,
                        thumbnail       = poster,
                        imageUrl        = poster,
                        accessType      = AccessType.DJ_SERIES,
                        priceKes        = price,
                        isDJ            = true,
                        djName          = djName,
                        djId            = djId,
                        vidId           = vidId,
                        isDJSeries      = true,
                        totalParts      = if (episodesList.isNotEmpty()) episodesList.size else totalEpisodes,
                        genres          = listOf("Series", "Translated")
                    ))
                }
            }

            // Standalone movies (skipped when their videoId is already an episode in a series bundle)
            val moviesArr = root.optJSONArray("movies")
            // Movies follow the same rules as in the remote parser: videoId or vidId is required,
            // the rating is 8.5, and releaseDate keeps the first ten characters of dateUploaded.
            val moviesList = mutableListOf<MovieItem>()
            if (moviesArr != null) {
                for (i in 0 until moviesArr.length()) {
                    val item = moviesArr.optJSONObject(i) ?: continue
                    val title = item.optString("title").takeIf { it.isNotBlank() } ?: continue
                    val vidId = item.optString("vidId").takeIf { it.isNotBlank() }
                        ?: item.optInt("vidId", -1).takeIf { it > 0 }?.toString()
                    val jsonVideoId = item.optString("videoId").takeIf { it.isNotBlank() }
                    val videoId = jsonVideoId ?: vidId ?: continue

                    // If this movie is already included as an episode inside a series bundle, skip it
                    if (jsonVideoId != null && jsonVideoId in bundledVidIds) continue
                    if (title.lowercase().contains("how to get offers in our app")) continue

                    val poster = item.optString("image").takeIf { it.isNotBlank() } ?: ""
                    val description = item.optString("synopsis").takeIf { it.isNotBlank() } ?: ""
                    val price = item.optInt("price", 10)
                    val streamUrl = item.optString("streamUrl").takeIf { it.isNotBlank() }
                        ?: item.optString("stream_url").takeIf { it.isNotBlank() }
                    val djName = item.optString("djName").takeIf { it.isNotBlank() }
                    val djId = item.optString("djId").takeIf { it.isNotBlank() }

                    moviesList.add(MovieItem(
                        id          = videoId,
                        title       = title,
                        description = description,
                        thumbnail   = poster,
                        imageUrl    = poster,
                        releaseDate = item.optString("dateUploaded").takeIf { it.isNotBlank() }?.take(10),
                        rating      = 8.5,
                        accessType  = AccessType.DJ_MOVIE,
                        priceKes    = price,
                        isDJ        = true,
                        djName      = djName,
                        djId        = djId,
                        vidId       = vidId ?: videoId,
                        videoId     = videoId,
                        mediaUrl    = resolveMediaUrl(streamUrl),
                        isDJSeries  = false,
                        genres      = listOf("Action", "Translated")
                    ))
                }
            }

            // An empty list leaves the cache as it was. Because this runs first under the lock, it
            // fills the cache directly instead of merging into it.
            if (moviesList.isNotEmpty()) {
                cachedMovies = sortCatalogueItems(moviesList)
                _moviesFlow.value = cachedMovies!!
            }
            if (seriesList.isNotEmpty()) {
                cachedSeries = sortCatalogueItems(seriesList)
                _seriesFlow.value = cachedSeries!!
            }

            // Reached even when both lists are empty, so a valid asset with no items is not read
            // again.
            assetLoaded = true
        } catch (e: Exception) {
            // After a parse error assetLoaded stays false, so the next ensureLoaded call retries
            // the asset.
            Log.w("CatalogueRepo", "Asset load failed: ${e.message}")
        }
    }

    // ── Initial fetch: one-time Firestore fetch if asset sync is delayed/missing ─

    private suspend fun fetchInitialFirestoreData() {
        // Do not blow away bundled asset items if they already loaded!
        // But if either list is empty, we definitely want to try Firestore.
        if (!cachedMovies.isNullOrEmpty() && !cachedSeries.isNullOrEmpty()) {
            // Returns early only when both lists are filled. The only caller invokes this when
            // both are empty, so in that case the queries below run.
            return
        }

        // Each collection is queried in its own try block. A failure in one does not stop the
        // other, and both failures are silent.
        val db = FirebaseFirestore.getInstance()

        // Try fetching movies collection
        try {
            // Reads at most 100 documents, in Firestore's default order, with none of the
            // published filter that the snapshot listener applies.
            val movieResult = db.collection("movies")
                .limit(100)
                .get()
                .await()

            val fetchedMovies = mutableListOf<MovieItem>()
            for (doc in movieResult.documents) {
                val data = doc.data ?: continue
                val title = data["title"]?.toString() ?: continue
                val poster = extractPosterFromData(data)
                val backdrop = extractBackdropFromData(data, poster)
                // A missing or non-numeric price gives 10. The rating falls back to 8.5 when
                // vote_average is not a number.
                val priceKes = (data["price"] as? Number)?.toInt() ?: 10
                val mediaUrl = data["streamUrl"]?.toString() ?: data["stream_url"]?.toString()

                fetchedMovies.add(MovieItem(
                    id          = doc.id,
                    title       = title,
                    description = data["overview"]?.toString() ?: "",
                    thumbnail   = poster,
                    imageUrl    = backdrop,
                    releaseDate = data["release_date"]?.toString(),
                    rating      = (data["vote_average"] as? Number)?.toDouble() ?: 8.5,
                    runtime     = data["duration"]?.toString(),
                    accessType  = AccessType.DJ_MOVIE,
                    priceKes    = priceKes,
                    isDJ        = true,
                    djName      = data["djName"]?.toString() ?: data["dj"]?.toString(),
                    videoId     = data["videoId"]?.toString() ?: data["vidId"]?.toString(),
                    vidId       = data["vidId"]?.toString(),
                    mediaUrl    = resolveMediaUrl(mediaUrl),
                    isDJSeries  = false,
                    genres      = (data["genres"] as? List<*>)?.mapNotNull { it?.toString() } ?: listOf("Action", "Translated")
                ))
            }

            if (fetchedMovies.isNotEmpty()) {
                // Replaces the cache outright, without sorting or merging. getMovies sorts on
                // read, and the snapshot listener later merges into this list.
                cachedMovies = fetchedMovies
                _moviesFlow.value = cachedMovies!!
            }
        } catch (e: Exception) {
        }

        // Try fetching series collection
        try {
            // Queries the "series" collection, while the snapshot listener below watches "shows".
            // Every series built here is priced at 10.
            val seriesResult = db.collection("series")
                .limit(100)
                .get()
                .await()

            val fetchedSeries = mutableListOf<MovieItem>()
            for (doc in seriesResult.documents) {
                val data = doc.data ?: continue
                val title = data["title"]?.toString() ?: continue
                val poster = extractPosterFromData(data)
                val backdrop = extractBackdropFromData(data, poster)
                val mediaUrl = data["streamUrl"]?.toString() ?: data["stream_url"]?.toString()

                fetchedSeries.add(MovieItem(
                    id          = doc.id,
                    title       = title,
                    description = data["overview"]?.toString() ?: "",
                    thumbnail   = poster,
                    imageUrl    = backdrop,
                    releaseDate = data["release_date"]?.toString(),
                    runtime     = data["duration"]?.toString(),
                    accessType  = AccessType.DJ_SERIES,
                    priceKes    = 10,
                    isDJ        = true,
                    djName      = data["djName"]?.toString() ?: data["dj"]?.toString(),
                    videoId     = data["videoId"]?.toString(),
                    mediaUrl    = resolveMediaUrl(mediaUrl),
                    isDJSeries  = true,
                    totalParts  = (data["totalParts"] as? Number)?.toInt() ?: 1,
                    genres      = (data["genres"] as? List<*>)?.mapNotNull { it?.toString() } ?: listOf("Series", "Translated")
                ))
            }

            if (fetchedSeries.isNotEmpty()) {
                // Like the movie branch, this replaces cachedSeries and publishes it even when a
                // listener has merged data in the meantime.
                cachedSeries = fetchedSeries
                _seriesFlow.value = cachedSeries!!
            }
        } catch (e: Exception) {
        }

        // Ensure we never leave them completely empty, even if Firestore returns nothing
        if (cachedMovies.isNullOrEmpty()) {
            // Both fallback lists are hardcoded and need no network, so after this step neither
            // list is empty.
            cachedMovies = getFallbackMovies()
            _moviesFlow.value = cachedMovies!!
        }
        if (cachedSeries.isNullOrEmpty()) {
            cachedSeries = getFallbackSeries()
            _seriesFlow.value = cachedSeries!!
        }
    }

    // ── Firestore real-time sync — runs in background ────────────────────────

    private fun startFirestoreSync() {
        // Neither listener keeps the registration that addSnapshotListener returns, so nothing in
        // this class removes the listeners.
        val db = FirebaseFirestore.getInstance()

        // Both listeners keep documents that are published, or not marked unpublished/draft
        db.collection("movies")
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                // A document is dropped when it has no data, no title or fails the published
                // check. The listener then uses whatever is left.
                val fetchedMovies = snapshot.documents.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null
                    // Cases: published false with status "published" is kept, through the second
                    // test. No published flag with status "draft" is dropped. published false with
                    // no status is dropped. published true with status "draft" is kept.
                    val isLegacyPublished =
                        ((data["published"] == true) || (data["status"] == "published") || (data["published"] != false && data["status"] != "draft"))

                    if (!isLegacyPublished) return@mapNotNull null
                    val title = data["title"]?.toString() ?: return@mapNotNull null
                    val poster = extractPosterFromData(data)
                    val backdrop = extractBackdropFromData(data, poster)
                    val priceKes = (data["price"] as? Number)?.toInt() ?: 10
                    val mediaUrl = data["streamUrl"]?.toString() ?: data["stream_url"]?.toString()

                    // A document counts as a series when its type is "dj_series" or when isSeries
                    // or isDJSeries is true. It still goes into the movie list, with only
                    // accessType and isDJSeries marking it.
                    val isSeries = (data["type"]?.toString() == "dj_series") || (data["isSeries"] == true) || (data["isDJSeries"] == true)
                    
                    // Extract date uploaded
                    val rawDate = data["dateAdded"]?.toString()
                        ?: data["release_date"]?.toString()
                        ?: data["createdAt"]?.toString()
                        ?: data["publishedAt"]?.toString()

                    // releaseDate keeps the first ten characters of the first date field present,
                    // in the order dateAdded, release_date, createdAt, publishedAt, which gives
                    // the date part of an ISO string.
                    MovieItem(
                        id          = doc.id,
                        title       = title,
                        description = data["overview"]?.toString() ?: "",
                        thumbnail   = poster,
                        imageUrl    = backdrop,
                        releaseDate = rawDate?.take(10),
                        rating      = (data["vote_average"] as? Number)?.toDouble() ?: 8.5,
                        runtime     = data["duration"]?.toString(),
                        accessType  = if (isSeries) AccessType.DJ_SERIES else AccessType.DJ_MOVIE,
                        priceKes    = priceKes,
                        isDJ        = true,
                        djName      = data["djName"]?.toString() ?: data["dj"]?.toString(),
                        videoId     = data["videoId"]?.toString() ?: data["vidId"]?.toString(),
                        mediaUrl    = resolveMediaUrl(mediaUrl),
                        isDJSeries  = isSeries,
                        genres      = (data["genres"] as? List<*>)?.mapNotNull { it?.toString() } ?: listOf("Action", "Translated")
                    )
                }

                // An empty result changes nothing. This includes a snapshot in which every
                // document was filtered out, so the cache never shrinks here.
                if (fetchedMovies.isNotEmpty()) synchronized(Companion) {
                    val current = cachedMovies ?: emptyList()
                    val freshIds = fetchedMovies.map { it.id }.toSet()
                    // Fresh documents replace cached items with the same id, and other cached
                    // items stay. For example, cached {a,b} with snapshot {b,c} gives {b from the
                    // snapshot, c, a} before sorting.
                    val retained = current.filter { it.id !in freshIds }
                    cachedMovies = sortCatalogueItems(fetchedMovies + retained)
                    _moviesFlow.value = cachedMovies!!
                }
            }

        // Every show is built as a series with a price of 10, and totalParts defaults to 1 when
        // the field is not a number.
        db.collection("shows")
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                val fetchedSeries = snapshot.documents.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null
                    val isLegacyPublished =
                        ((data["published"] == true) || (data["status"] == "published") || (data["published"] != false && data["status"] != "draft"))

                    if (!isLegacyPublished) return@mapNotNull null
                    val title = data["title"]?.toString() ?: return@mapNotNull null
                    val poster = extractPosterFromData(data)
                    val backdrop = extractBackdropFromData(data, poster)
                    val mediaUrl = data["streamUrl"]?.toString() ?: data["stream_url"]?.toString()

                    // Extract date uploaded
                    val rawDate = data["dateAdded"]?.toString()
                        ?: data["release_date"]?.toString()
                        ?: data["createdAt"]?.toString()
                        ?: data["publishedAt"]?.toString()

                    MovieItem(
                        id          = doc.id,
                        title       = title,
                        description = data["overview"]?.toString() ?: "",
                        thumbnail   = poster,
                        imageUrl    = backdrop,
                        releaseDate = rawDate?.take(10),
                        accessType  = AccessType.DJ_SERIES,
                        priceKes    = 10,
                        isDJ        = true,
                        djName      = data["djName"]?.toString() ?: data["dj"]?.toString(),
                        videoId     = data["videoId"]?.toString(),
                        mediaUrl    = resolveMediaUrl(mediaUrl),
                        isDJSeries  = true,
                        totalParts  = (data["totalParts"] as? Number)?.toInt() ?: 1,
                        genres      = (data["genres"] as? List<*>)?.mapNotNull { it?.toString() } ?: listOf("Series", "Translated")
                    )
                }

                // The merge works like the movie listener's merge. Asset, remote or fallback
                // series that are not in the snapshot are kept.
                if (fetchedSeries.isNotEmpty()) synchronized(Companion) {
                    val current = cachedSeries ?: emptyList()
                    val freshIds = fetchedSeries.map { it.id }.toSet()
                    val retained = current.filter { it.id !in freshIds }
                    cachedSeries = sortCatalogueItems(fetchedSeries + retained)
                    _seriesFlow.value = cachedSeries!!
                }
            }
    }

    // ── Episode fetch from Firestore sub-collection ───────────────────────────

    suspend fun getEpisodes(seriesId: String): List<EpisodeItem> = withContext(Dispatchers.IO) {
        // This may also register listeners or run the one-off query, so the first episode request
        // can wait on Firestore.
        ensureLoaded()
        
        val cleanSeriesId = seriesId.removePrefix("dj-")
        // For "dj-500" the lookups try "dj-500", then "500", then "dj-500" again. A plain "500"
        // tries "500", then "500", then "dj-500".
        val cached = cachedEpisodesMap[seriesId] ?: cachedEpisodesMap[cleanSeriesId] ?: cachedEpisodesMap["dj-$cleanSeriesId"]
        if (!cached.isNullOrEmpty()) return@withContext cached

        val db = FirebaseFirestore.getInstance()
        try {
            // The sub-collection path uses the raw seriesId, prefix included, so "dj-500" and
            // "500" read different documents.
            val result = db.collection("episodes")
                .document(seriesId)
                .collection("items")
                .orderBy("episodeNumber", Query.Direction.ASCENDING)
                .get()
                .await()

            // A missing or non-numeric episodeNumber gives 1, and the title then defaults to "Part
            // 1". Missing season and price fields give 1 and 10.
            val list = result.documents.map { doc ->
                val epNum = (doc.get("episodeNumber") as? Number)?.toInt() ?: 1
                EpisodeItem(
                    id            = doc.id,
                    episodeNumber = epNum,
                    seasonNumber  = (doc.get("seasonNumber") as? Number)?.toInt() ?: 1,
                    title         = doc.getString("title") ?: "Part $epNum",
                    description   = doc.getString("overview") ?: "",
                    imageUrl      = doc.getString("stillPath") ?: doc.getString("posterPath"),
                    imageCircularUrl = doc.getString("duration"),
                    videoId       = doc.getString("videoId"),
                    vidId         = doc.getString("vidId"),
                    videoUrl      = resolveMediaUrl(doc.getString("streamUrl") ?: doc.getString("stream_url")),
                    priceKes      = (doc.get("priceKes") as? Number)?.toInt() ?: 10
                )
            }
            if (list.isNotEmpty()) {
                // Stored only under the exact seriesId, so a later call with the other prefix form
                // queries Firestore again.
                cachedEpisodesMap[seriesId] = list
                return@withContext list
            }
        } catch (e: Exception) {
        }

        // Used when the query fails or returns no documents. For "dj-500" it builds "500_ep1" to
        // "500_ep3", each streaming from the base, then /media/stream/500/epN.mp4.
        val fallbackList = (1..3).map { epNum ->
            EpisodeItem(
                id            = "${cleanSeriesId}_ep$epNum",
                episodeNumber = epNum,
                title         = "Part $epNum",
                description   = "Kenyan DJ translated episode.",
                imageUrl      = null,
                videoUrl      = "$CLOUDFLARE_WORKER_BASE/media/stream/$cleanSeriesId/ep$epNum.mp4",
                priceKes      = 10
            )
        }
        // Because the placeholders are cached, later calls return them without retrying Firestore
        // for this id.
        cachedEpisodesMap[seriesId] = fallbackList
        fallbackList
    }

    suspend fun getSavedPositionMs(contentId: String, fallbackId: String = contentId): Long? = withContext(Dispatchers.IO) {
        // Uses the Firebase user id when someone is signed in, otherwise the active id from
        // TVAuthRepository. With neither, it returns null without a read.
        val userId = FirebaseAuth.getInstance().currentUser?.uid ?: TVAuthRepository().getActiveUserId()
            ?: return@withContext null
        try {
            val progress = FirebaseFirestore.getInstance().collection("watch_progress")
            // distinct prevents a second read when the caller passes no separate fallbackId.
            for (id in listOf(contentId, fallbackId).distinct()) {
                // For user "u1", content "500_77" and fallback "500", this reads "u1_500_77" and
                // then "u1_500".
                val doc = progress.document("${userId}_$id").get().await()
                val position = (doc.get("positionMs") as? Number)?.toLong()
                // The first document with a numeric positionMs wins. A missing document or field
                // moves on to the next id, and if none has one the result is null.
                if (position != null) return@withContext position
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    suspend fun saveWatchProgress(contentId: String, title: String, poster: String, positionMs: Long, durationMs: Long) {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        // The user is resolved the same way as in getSavedPositionMs, so the document id written
        // here is the one that method reads.
        val userId = firebaseUser?.uid ?: TVAuthRepository().getActiveUserId() ?: return
        // A zero or negative duration skips the write, which also avoids dividing by zero below.
        if (durationMs <= 0L) return

        // For example, 30,000 ms of 120,000 ms gives 0.25. A position past the end is clamped to
        // 1.
        val progressFraction = (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        try {
            // set() replaces the whole document, and its result is not awaited. The method returns
            // once the write is queued, and the catch only sees errors thrown while queueing.
            FirebaseFirestore.getInstance()
                .collection("watch_progress")
                .document("${userId}_$contentId")
                .set(
                    mapOf(
                        "userId" to userId,
                        "contentId" to contentId,
                        "title" to title,
                        "poster" to poster,
                        "positionMs" to positionMs,
                        "durationMs" to durationMs,
                        "progressFraction" to progressFraction,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
        } catch (_: Exception) {
            // Write errors are ignored
        }
    }

    suspend fun getWatchProgressList(): List<WatchProgressItem> = withContext(Dispatchers.IO) {
        // The user is resolved the same way as for saving. With no user the list is empty.
        val userId = FirebaseAuth.getInstance().currentUser?.uid ?: TVAuthRepository().getActiveUserId()
            ?: return@withContext emptyList()
        try {
            // The query has no ordering, so items come back in Firestore's default order. Any
            // failure gives an empty list.
            FirebaseFirestore.getInstance()
                .collection("watch_progress")
                .whereEqualTo("userId", userId)
                .get()
                .await()
                .documents
                .mapNotNull { doc ->
                    val contentId = doc.getString("contentId") ?: return@mapNotNull null
                    // isSeries depends on the in-memory catalogue. Content that is not cached yet
                    // counts as not a series, and missing numeric fields become 0.
                    WatchProgressItem(
                        contentId = contentId,
                        isSeries = getMovieById(contentId)?.isSeries == true,
                        title = doc.getString("title") ?: "",
                        poster = doc.getString("poster") ?: "",
                        positionMs = (doc.get("positionMs") as? Number)?.toLong() ?: 0L,
                        durationMs = (doc.get("durationMs") as? Number)?.toLong() ?: 0L,
                        progressFraction = (doc.get("progressFraction") as? Number)?.toFloat() ?: 0f
                    )
                }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun extractPosterFromData(data: Map<String, Any?>): String {
        // The first key holding a non-blank string wins, and it is trimmed. Non-string values are
        // skipped, and with no match the poster is "".
        val posterKeys = listOf("poster", "poster_path", "posterPath", "posterUrl", "thumbnailUrl", "imageUrl", "coverImage")
        for (key in posterKeys) {
            val value = data[key]
            if (value is String && value.isNotBlank()) return value.trim()
        }
        return ""
    }

    private fun extractBackdropFromData(data: Map<String, Any?>, fallbackPoster: String): String {
        // coverImage is in both key lists, so a document that only has coverImage uses it for both
        // poster and backdrop.
        val backdropKeys = listOf("backdrop", "backdrop_path", "backdropPath", "backdropUrl", "coverImage")
        for (key in backdropKeys) {
            val value = data[key]
            if (value is String && value.isNotBlank()) return value.trim()
        }
        // With no backdrop key, the backdrop falls back to the poster, which may itself be "".
        return fallbackPoster
    }

    private fun getFallbackMovies(): List<MovieItem> {
        // These items have no release date, so getMovies orders them by id digits alone: 16104
        // before 16021.
        return listOf(
            MovieItem(
                id = "16104",
                title = "Extraction 2",
                description = "Back from the brink of death, Tyler Rake embarks on a dangerous mission to save a ruthless gangster's imprisoned family.",
                thumbnail = "https://media.catalogue.example/media/videoImage/1000205366.webp",
                imageUrl = "https://media.catalogue.example/media/videoImage/1000205366.webp",
                priceKes = 10,
                isDJ = true,
                djName = "DJ Afro",
                year = "2024",
                quality = "1080p Ultra HD"
            ),
            MovieItem(
                id = "16021",
                title = "John Wick: Chapter 4",
                description = "With the price on his head ever increasing, legendary hitman John Wick takes his fight against the High Table global.",
                thumbnail = "https://media.catalogue.example/media/videoImage/1000192571.webp",
                imageUrl = "https://media.catalogue.example/media/videoImage/1000192571.webp",
                priceKes = 10,
                isDJ = true,
                djName = "DJ Smith",
                year = "2023",
                quality = "1080p Ultra HD"
            )
        )
    }

    private fun getFallbackSeries(): List<MovieItem> {
        // A single hardcoded series, used only when every other source left cachedSeries empty.
        return listOf(
            MovieItem(
                id = "15987",
                title = "The Blacklist",
                description = "A fugitive former government agent surrenders to the FBI and offers to help capture other criminals.",
                thumbnail = "https://media.catalogue.example/media/videoImage/1000192413.webp",
                imageUrl = "https://media.catalogue.example/media/videoImage/1000192413.webp",
                priceKes = 10,
                isDJ = true,
                djName = "DJ Smith",
                year = "2024",
                quality = "1080p",
                isDJSeries = true,
                totalParts = 8
            )
        )
    }
}
