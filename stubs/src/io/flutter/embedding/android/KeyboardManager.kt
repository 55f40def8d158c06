// Stand-in for the Flutter embedding's keyboard manager: redispatch hands a key event that no
// responder handled on to the receiver that it was made with.
package io.flutter.embedding.android

import android.view.KeyEvent

/**
 * Flutter's keyboard manager takes a view delegate, not a lambda.
 */
class KeyboardManager(private val receiver: (KeyEvent) -> Unit) {
    fun redispatch(event: KeyEvent) = receiver(event)
}
