package buzz.flicka.tv.ui.browse

// Default content type for lazy list items: every item has none.
private object ItemsDefaultContentType : (Any?) -> Nothing? {
  /**
   * Returning null for every item gives all items the same content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
