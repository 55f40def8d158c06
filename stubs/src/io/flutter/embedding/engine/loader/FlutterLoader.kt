// Stand-in for the Flutter loader: it holds the engine's native side.
package io.flutter.embedding.engine.loader

import io.flutter.embedding.engine.FlutterJNI

/**
 * It holds only flutterJNI and has no startInitialization, unlike Flutter's loader.
 */
class FlutterLoader(val flutterJNI: FlutterJNI = FlutterJNI())
