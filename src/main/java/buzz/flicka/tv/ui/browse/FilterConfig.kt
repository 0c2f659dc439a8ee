/*
 * Holds a filter's title, its options, the current choice, and the callback run when an option is
 * selected.
 */
package buzz.flicka.tv.ui.browse

data class FilterConfig(
    val title: String,
    val options: List<String>,
    val currentSelected: String,
    val onSelect: (String) -> Unit
)
