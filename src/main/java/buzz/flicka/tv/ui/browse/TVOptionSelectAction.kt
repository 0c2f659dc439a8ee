/*
 * Click action bound to one option, passing its string to onSelect.
 */
package buzz.flicka.tv.ui.browse

private class TVOptionSelectAction(
    private val onSelect: (String) -> Unit,
    private val option: String,
) : () -> Unit {
    override fun invoke() {
        onSelect(option)
    }
}
