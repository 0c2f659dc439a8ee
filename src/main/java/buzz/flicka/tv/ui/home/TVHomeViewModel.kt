package buzz.flicka.tv.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import buzz.flicka.tv.data.catalogue.CatalogueRepository
import buzz.flicka.tv.data.model.MovieItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TVHomeViewModel(
    private val catalogueRepo: CatalogueRepository = CatalogueRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(TVHomeUiState())
    val uiState: StateFlow<TVHomeUiState> = _uiState.asStateFlow()

    init {
        loadCatalogue()

        // Re-build hub rows whenever either catalogue source emits non-empty data
        viewModelScope.launch {
            // Empty emissions are skipped, so an empty source never clears existing rows; the
            // other source is read at its current value.
            catalogueRepo.moviesFlow.collect { movies ->
                if (movies.isNotEmpty()) updateCatalogueState(movies, catalogueRepo.seriesFlow.value)
            }
        }
        viewModelScope.launch {
            catalogueRepo.seriesFlow.collect { series ->
                if (series.isNotEmpty()) updateCatalogueState(catalogueRepo.moviesFlow.value, series)
            }
        }
    }

    /**
     * Marks the state as loading, then fetches movies and series and rebuilds the hub rows.
     */
    fun loadCatalogue() {
        viewModelScope.launch {
            // copy keeps the current rows visible while loading.
            _uiState.value = _uiState.value.copy(isLoading = true)

            // Series are fetched only after movies return.
            val movies = catalogueRepo.getMovies()
            val series = catalogueRepo.getSeries()

            updateCatalogueState(movies, series)
        }
    }

    /**
     * Runs from loadCatalogue and both collectors and suspends on the progress fetch, so the call
     * that finishes last sets the state. With 30 movies, AI mix holds movies 25–30; with 20, the
     * first 16.
     */
    private suspend fun updateCatalogueState(movies: List<MovieItem>, series: List<MovieItem>) {
        val progressList = catalogueRepo.getWatchProgressList()
        val sortedMovies = CatalogueRepository.sortCatalogueItems(movies)
        val sortedSeries = CatalogueRepository.sortCatalogueItems(series)

        // Hero item: prefer movies with a backdrop, fall back to series, then any movie
        val heroItem = (
            sortedMovies.firstOrNull { !it.backdropPath.isNullOrBlank() }
            ?: sortedSeries.firstOrNull()
            ?: sortedMovies.firstOrNull()
        )

        // ── Hub rows ──────────────────────────────────────────────────────────
        // "recently added" = the first 24 movies and 8 series, re-sorted together.
        val recentlyAdded = CatalogueRepository
            .sortCatalogueItems(sortedMovies.take(24) + sortedSeries.take(8))
            .take(24)

        // "DJ playlists" = movies flagged as DJ. Falls back to sorted movies when
        // none exist yet so the row doesn't disappear.
        val djItems = sortedMovies.filter { it.isDJ }

        // "AI mix" = the movies after the first 24, or the first 16 when there are no more.
        val aiMixItems = sortedMovies.drop(24).take(16).ifEmpty { sortedMovies.take(16) }

        // Builds a fresh state instead of copying, so any field not listed here returns to its
        // default on every rebuild.
        _uiState.value = TVHomeUiState(
            isLoading = false,
            featuredMovie = heroItem,
            continueWatching = progressList,
            newReleases = recentlyAdded,
            trendingMovies = aiMixItems,
            djMovies = djItems.ifEmpty { sortedMovies },
            djSeries = sortedSeries,
            allMovies = sortedMovies,
            topDJs = CatalogueRepository.getDJS()
        )
    }
}
