/*
 * Copies each focus change into a MutableState flag, so composables reading it recompose when
 * focus moves.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class TVOptionFocusChanged(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.isFocused
    }
}
