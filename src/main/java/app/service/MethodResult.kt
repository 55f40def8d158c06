package app.service

typealias MethodResult = io.flutter.plugin.common.MethodChannel.Result
