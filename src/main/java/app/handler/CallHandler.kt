package app.handler

typealias CallHandler = io.flutter.plugin.common.MethodChannel.MethodCallHandler
