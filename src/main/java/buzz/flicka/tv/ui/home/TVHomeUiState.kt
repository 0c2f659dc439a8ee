/*
 * Holds one immutable snapshot of the TV home screen: a loading flag, an optional featured movie
 * and seven content lists.
 */
package buzz.flicka.tv.ui.home

import buzz.flicka.tv.data.model.DJItem
import buzz.flicka.tv.data.model.MovieItem
import buzz.flicka.tv.data.model.WatchProgressItem

/**
 * The defaults form the starting state: isLoading is true, featuredMovie is null and every list is
 * empty. featuredMovie can still be null after loading.
 */
data class TVHomeUiState(
    val isLoading: Boolean = true,
    val featuredMovie: MovieItem? = null,
    val continueWatching: List<WatchProgressItem> = emptyList(),
    val newReleases: List<MovieItem> = emptyList(),
    val trendingMovies: List<MovieItem> = emptyList(),
    val djMovies: List<MovieItem> = emptyList(),
    val djSeries: List<MovieItem> = emptyList(),
    val allMovies: List<MovieItem> = emptyList(),
    val topDJs: List<DJItem> = emptyList(),
)
