package app.call

typealias ChannelCall = io.flutter.plugin.common.MethodCall
