package app.startup

import io.flutter.embedding.engine.loader.FlutterLoader

/** Start-up work that runs against the Flutter loader. */
class StartupTask(val loader: FlutterLoader)
