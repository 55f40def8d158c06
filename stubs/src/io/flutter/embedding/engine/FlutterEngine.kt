// Stand-in for the Flutter engine (a renderer and Dart VM that is not rebuilt here): it only
// carries the messenger that the method channels register on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * It is made without a Context, unlike Flutter's engine, which takes one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

/** Stand-in for the engine's native side: prefetching the font manager is only recorded. */
class FlutterJNI {
    var fontManagerPrefetched = false

    fun prefetchDefaultFontManager() {
        fontManagerPrefetched = true
    }
}
