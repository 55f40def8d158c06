// Stand-in for the Flutter embedding's activity: on create it makes an engine and hands it to
// configureFlutterEngine, where the app registers its channels. No Flutter UI is drawn.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * Unlike Flutter's activity, the engine made here runs no Dart, shows no view and is never
 * destroyed with the activity.
 */
open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
