package buzz.flicka.tv.ui.detail

// Default key selector for lazy list items: no explicit key.
object NoItemKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type fits any key-selector type, and all callers share one instance.
     */
    override fun invoke(item: Any?): Nothing? = null
}
