/*
 * Key handler bound to a single option string, handing it to onSelect on confirm keys.
 */
package buzz.flicka.tv.ui.browse

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

private class TVOptionKeySelect(
    private val onSelect: (String) -> Unit,
    private val option: String,
) : (KeyEvent) -> Boolean {
    // Selects the option when D-pad center or Enter is pressed down.
    override fun invoke(event: KeyEvent): Boolean {
        // The native event is read to compare against Android keycodes.
        val native = event.nativeKeyEvent
        // Only KeyDown counts, so the matching KeyUp is not consumed and does not select a second
        // time.
        val selected = event.type == KeyEventType.KeyDown &&
            (native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                native.keyCode == android.view.KeyEvent.KEYCODE_ENTER)
        if (selected) {
            onSelect(option)
        }
        // True consumes the event; other keys return false and stay available to other handlers.
        return selected
    }
}
