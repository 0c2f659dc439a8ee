/*
 * Covers CatalogueRepository: merging the asset, the remote catalogue and Firestore into
 * moviesFlow and seriesFlow, episode lookup, item sorting and media URL resolution. It also covers
 * the id matching helpers, the sync worker and the app's Coil image loader. Remote data arrives
 * asynchronously, so flow checks wait with eventually, while the immediate getMovies result is
 * asserted directly.
 */
package buzz.flicka.tv

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import buzz.flicka.tv.core.access.buildTargetCandidates
import buzz.flicka.tv.core.access.matchesTarget
import buzz.flicka.tv.core.sync.FlickaTVSyncWorker
import buzz.flicka.tv.data.catalogue.CatalogueRepository
import buzz.flicka.tv.data.model.MovieItem
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(FlickaTestRunner::class)
class CatalogueTest : AppTest() {
    /**
     * A getter, so every use builds a new CatalogueRepository.
     */
    private val repository get() = CatalogueRepository()

    @Test
    fun catalogueComesFromTheAssetTheRemoteCatalogueAndFirestore() {
        val movies = runBlocking { repository.getMovies() }.map { it.title }
        assertTrue("Storm Runner" in movies && "Mumbai Nights (Hindi)" in movies)
        eventually { repository.moviesFlow.value.map { it.title }.containsAll(listOf("Desert Fury", "Harbor Strike")) }
        assertFalse(repository.moviesFlow.value.any { it.title == "Unfinished Cut" })
        eventually { repository.seriesFlow.value.any { it.title == "Coastline" } }
        // After merging, id 5101 has a single entry.
        assertEquals(1, repository.moviesFlow.value.count { it.id == "5101" })
    }

    @Test
    fun movieThatIsAlsoAnEpisodeOfTheCatalogueIsNotListed() {
        runBlocking { repository.getMovies() }
        // parseAndMergeCatalogueJson is private, so it is reached by reflection. The movie whose
        // videoId 1 matches an episode's videoId is dropped; videoId 2 matches none and stays.
        val merge = CatalogueRepository::class.java.getDeclaredMethod("parseAndMergeCatalogueJson", JSONObject::class.java)
        merge.isAccessible = true
        merge.invoke(repository, JSONObject("""{"series": [{"title": "Cut Series", "vidId": "3",
            "seasons": [{"episodes": [{"name": "Raid", "videoId": "1"}]}]}],
            "movies": [{"title": "Raid (cut)", "videoId": "1"}, {"title": "Raid Again", "videoId": "2"}]}"""))
        val titles = repository.moviesFlow.value.map { it.title }
        assertTrue("Raid Again" in titles)
        assertFalse("Raid (cut)" in titles)
    }

    @Test
    fun episodesComeFromTheSeriesOrAreGenerated() {
        // Ids combine the series number with each episode's own id; the first episode is free, and
        // its stream URL is resolved against the test backend base.
        val episodes = runBlocking { repository.getEpisodes("dj-900") }
        assertEquals(listOf("900_4511", "900_4512", "900_4513"), episodes.map { it.id })
        assertEquals(0, episodes.first().priceKes)
        assertEquals(backend.baseUrl + "media/sample.mp4", episodes.first().streamUrl)
        // For series 905 the ids follow the generated pattern 905_ep1, 905_ep2.
        val generated = runBlocking { repository.getEpisodes("905") }
        assertEquals(listOf("905_ep1", "905_ep2"), generated.map { it.id })
    }

    @Test
    fun itemsSortNewestFirstThenByIdDigits() {
        val sorted = CatalogueRepository.sortCatalogueItems(listOf(
            MovieItem("16021", "B", releaseDate = "2024-01-01"),
            MovieItem("dj-16104", "A"),
            MovieItem("900", "C", releaseDate = "2025-05-01"),
            MovieItem("abc", "D"),
        ))
        // Dated items first, newest first; then the id's digits decide, and no digits sort last.
        assertEquals(listOf("900", "16021", "dj-16104", "abc"), sorted.map { it.id })
        // The order holds whatever order the items come in.
        val mixed = listOf(MovieItem("1", "E", releaseDate = "2021-01-01"), MovieItem("5", "F"), MovieItem("10", "G", releaseDate = "2020-01-01"))
        // In the mixed list, undated 5 comes last although its digits are smaller than 10's, so
        // the date check comes before the digit check.
        for (items in listOf(mixed, mixed.reversed())) {
            assertEquals(listOf("1", "10", "5"), CatalogueRepository.sortCatalogueItems(items).map { it.id })
        }
    }

    @Test
    fun mediaUrlsResolveAgainstTheMediaBase() {
        val base = CatalogueRepository.CLOUDFLARE_WORKER_BASE
        // A leading slash is optional, absolute URLs pass through unchanged, and blank input gives
        // an empty string.
        assertEquals("$base/media/a.mp4", CatalogueRepository.resolveMediaUrl("/media/a.mp4"))
        assertEquals("$base/media/a.mp4", CatalogueRepository.resolveMediaUrl("media/a.mp4"))
        assertEquals("https://cdn.example/x.mp4", CatalogueRepository.resolveMediaUrl("https://cdn.example/x.mp4"))
        assertEquals("", CatalogueRepository.resolveMediaUrl(" "))
    }

    @Test
    fun targetCandidatesCoverPrefixAndEpisodeForms() {
        // From one prefixed season-and-episode id, the candidates include the bare id, short and
        // dashed episode forms and an s1e3 form; the videoId adds both 77 and dj-77, lower-cased.
        val candidates = buildTargetCandidates("dj-1450707_ep_1_3", videoId = "DJ-77")
        assertTrue(candidates.containsAll(listOf("1450707_ep_1_3", "1450707_3", "1450707-ep-3", "episode_1450707_s1e3", "77", "dj-77")))
        assertTrue(buildTargetCandidates("900-ep-2").contains("900_ep_1_2"))
        // Matching ignores case and the dj- prefix but needs the whole value: abc12 does not match
        // abc1, and a blank id does not match even a blank candidate.
        assertTrue(matchesTarget("DJ-ABC1", setOf("abc1")))
        assertFalse(matchesTarget("abc12", setOf("abc1")))
        assertFalse(matchesTarget(" ", setOf(" ")))
    }

    @Test
    fun syncWorkerRefreshesTheCatalogue() {
        val worker = TestListenableWorkerBuilder<FlickaTVSyncWorker>(RuntimeEnvironment.getApplication()).build()
        // doWork reports success and leaves Desert Fury in moviesFlow.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertTrue(repository.moviesFlow.value.any { it.title == "Desert Fury" })
    }

    @Test
    fun postersLoadThroughTheAppsImageLoader() {
        val context = RuntimeEnvironment.getApplication()
        val loader = Coil.imageLoader(context)
        assertTrue(loader.diskCache!!.directory.toString().endsWith("image_cache"))
        // Enqueued, not executed: Coil finishes its requests on the main thread, which the test holds.
        val job = loader.enqueue(ImageRequest.Builder(context).data(backend.baseUrl + "media/posters/poster.png").build()).job
        eventually { job.isCompleted }
        // getCompleted throws unless the job has finished, which is why the eventually wait comes
        // first; the opt-in is for that experimental API.
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        assertTrue(job.getCompleted() is SuccessResult)
    }
}
