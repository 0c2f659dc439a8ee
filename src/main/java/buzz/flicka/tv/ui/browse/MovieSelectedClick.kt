/*
 * A click handler that passes its captured movie item to the selection callback.
 */
package buzz.flicka.tv.ui.browse

import buzz.flicka.tv.data.model.MovieItem

private class MovieSelectedClick(
  private val onMovieSelected: (MovieItem) -> Unit,
  private val item: MovieItem,
) : () -> Unit {
  override fun invoke() {
    onMovieSelected(item)
  }
}
