/*
 * Mutable state read and changed by each responder's answer; manager receives the event again if
 * none handled it.
 */
package app.keyboard

import android.view.KeyEvent
import io.flutter.embedding.android.KeyboardManager

/** A key event waiting for its responders' answers; handled is true once any of them handled it. */
class PendingKeyEvent(
    val event: KeyEvent,
    val manager: KeyboardManager,
    var pendingResponses: Int
) {
    var handled = false
}
