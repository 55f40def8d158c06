/*
 * Registers the vpn, vpn_test and babel method channels on the engine's binary messenger and hands
 * activity results to the two VPN handlers, which open system screens with request codes such as
 * 1001, 1002 and 1003 in VpnTest.
 */
package com.listen.jp.mobile.listen_mobile

import android.content.Intent

import app.babel.BabelMethodHandler
import app.vpn.VpnMethodChannelHandler
import app.vpn.VpnTestChannelHandler

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private lateinit var vpnHandler: VpnMethodChannelHandler
    private lateinit var vpnTestHandler: VpnTestChannelHandler

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Both VPN handlers get the activity and stay in fields so onActivityResult can reach
        // them; the babel handler needs neither.
        vpnHandler = VpnMethodChannelHandler(this)
        vpnTestHandler = VpnTestChannelHandler(this)
        MethodChannel(messenger, "com.listen.mobile/vpn").setMethodCallHandler(vpnHandler)
        MethodChannel(messenger, "com.listen.mobile/vpn_test").setMethodCallHandler(vpnTestHandler)
        MethodChannel(messenger, "com.listen.mobile/babel").setMethodCallHandler(BabelMethodHandler())
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A handler that returns true has claimed the result, and && then skips the rest, so the
        // test handler is asked only when the first declines, and super sees only unclaimed
        // results.
        if (!vpnHandler.onActivityResult(requestCode, resultCode, data) &&
            !vpnTestHandler.onActivityResult(requestCode, resultCode, data)
        ) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
