package buzz.flicka.tv.ui.browse

import buzz.flicka.tv.data.model.MovieItem

// Maps a list index to the key of the item at that position.
private class ItemsDefaultKey(
  private val key: (MovieItem) -> Any,
  private val items: List<MovieItem>,
) : (Int) -> Any {
  /**
   * An index outside 0 until items.size throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
