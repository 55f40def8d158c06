/*
 * Flutter channel for test and setup actions around the same VPN service. It starts and stops the
 * service, requests and checks VPN consent, and requests or checks exemption from battery
 * optimization. Each request that opens a system screen parks its Dart result in a field:
 * pendingPermissionResult for consent under code 1002, and pendingBatteryResult for the battery
 * screen under code 1003. onActivityResult answers and clears that field when the screen returns.
 * Replies are plain booleans, and startTestVpn reads its proxy address from the "vpn_test" shared
 * preferences, not from its arguments.
 */
package app.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import app.compat.ServiceLauncher

import com.listen.jp.mobile.listen_mobile.MainActivity
import com.listen.mobile.vpn.Tun2SocksVpnService

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class VpnTestChannelHandler(
    private val context: MainActivity
) : MethodChannel.MethodCallHandler,
    PluginRegistry.ActivityResultListener {

    /**
     * Codes 1002 and 1003 keep the two kinds of activity result apart from each other and from the
     * 1001 used by VpnMethodChannelHandler.
     */
    companion object {
        private const val TAG = "VPNTestChannelHandler"
        private const val VPN_PERMISSION_REQUEST_CODE = 1002
        private const val BATTERY_OPTIMIZATION_REQUEST_CODE = 1003
    }

    /**
     * There is one slot per request type, so a consent request and a battery request can be
     * pending at the same time. Each slot is set just before its screen opens and cleared in
     * onActivityResult.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null
    private var pendingBatteryResult: MethodChannel.Result? = null

    /**
     * Returns true for both codes this handler owns, even when nothing is pending, so Flutter
     * stops offering those results to other listeners. Any other code returns false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {

        Log.d(TAG, "Activity result received: requestCode=$requestCode, resultCode=$resultCode")

        when (requestCode) {
            VPN_PERMISSION_REQUEST_CODE -> {
                val result = pendingPermissionResult
                pendingPermissionResult = null

                if (result != null) {
                    // Only RESULT_OK counts as granted. Cancelling or any other code gives false.
                    val granted = resultCode == Activity.RESULT_OK
                    Log.i(TAG, "VPN permission result: granted=$granted")
                    result.success(granted)
                } else {
                    Log.w(TAG, "No pending result for VPN permission")
                }
                return true
            }

            BATTERY_OPTIMIZATION_REQUEST_CODE -> {
                val result = pendingBatteryResult
                pendingBatteryResult = null

                if (result != null) {

                    // The settings screen's result code is ignored. The real exemption state is
                    // read back from PowerManager instead.
                    // Below API 23 there is no battery optimization to exempt from, so the reply
                    // is true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                        // Example: if the user allows the exemption and then leaves with the back
                        // button, resultCode is RESULT_CANCELED, yet
                        // isIgnoringBatteryOptimizations returns true and the reply is true.
                        val isDisabled = powerManager.isIgnoringBatteryOptimizations(context.packageName)
                        Log.i(TAG, "Battery optimization result: isIgnoring=$isDisabled")
                        result.success(isDisabled)
                    } else {
                        result.success(true)
                    }
                } else {
                    Log.w(TAG, "No pending result for battery optimization")
                }
                return true
            }
        }
        return false
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        Log.d(TAG, "Method call received: ${call.method}")

        when (call.method) {
            "startTestVpn" -> {
                try {
                    Log.d(TAG, "Starting test VPN")

                    // Consent must already exist. This path never opens the consent screen; it
                    // fails with PERMISSION_ERROR instead.
                    val prepareIntent = VpnService.prepare(context)
                    if (prepareIntent != null) {
                        Log.e(TAG, "VPN permission not granted - cannot start test VPN")
                        result.error("PERMISSION_ERROR", "VPN permission not granted. Please request permission first.", null)
                        return
                    }

                    // Host and port come from the "vpn_test" settings, by default the test proxy's
                    // address. Any socksHost or socksPort argument from Dart is ignored.
                    val settings = context.getSharedPreferences("vpn_test", Context.MODE_PRIVATE)
                    val socksHost = settings.getString("socksHost", "192.168.0.179")
                    // If "socksPort" was stored as a type other than Int, getInt throws. The catch
                    // below then reports START_VPN_ERROR.
                    val socksPort = settings.getInt("socksPort", 1080)
                    Log.i(TAG, "Using test SOCKS5 proxy: $socksHost:$socksPort")

                    val useProxyMode = (call.argument<Boolean>("useProxyMode") ?: true)
                    val useSimpleMode = (call.argument<Boolean>("useSimpleMode") ?: false)

                    Log.i(TAG, "Starting VPN with SOCKS5 proxy $socksHost:$socksPort, proxy mode: $useProxyMode, simple mode: $useSimpleMode")

                    // Only host and port are sent. Unlike startVPN in VpnMethodChannelHandler, no
                    // babelServerIp extra is set.
                    val testIntent = Intent(context, Tun2SocksVpnService::class.java).apply {
                        action = "START_VPN"
                        putExtra("socksHost", socksHost)
                        putExtra("socksPort", socksPort)
                    }

                    ServiceLauncher.start(context, testIntent)

                    // The log label takes simple mode first and proxy mode second. For example,
                    // useSimpleMode true with useProxyMode true logs "Simple", and both false logs
                    // "Test".
                    Log.i(TAG, "${if (useSimpleMode) "Simple" else if (useProxyMode) "Proxy" else "Test"} VPN start command sent")
                    // true means the start command was issued. The service's own outcome is not
                    // awaited.
                    result.success(true)

                } catch (e: Exception) {
                    Log.e(TAG, "Error starting VPN", e)
                    result.error("START_VPN_ERROR", "Failed to start VPN: ${e.message}", null)
                }
            }

            "stopTestVpn" -> {
                try {
                    Log.d(TAG, "Stopping VPN services")
                    val stopIntent = Intent(context, Tun2SocksVpnService::class.java).apply {
                        action = "STOP_VPN"
                    }
                    // Stopping uses plain startService, as in VpnMethodChannelHandler.
                    context.startService(stopIntent)

                    Log.i(TAG, "VPN stop commands sent")
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Error stopping VPN", e)
                    result.error("STOP_VPN_ERROR", "Failed to stop VPN: ${e.message}", null)
                }
            }

            "requestVpnPermission" -> {
                try {
                    Log.d(TAG, "Requesting VPN permission")
                    // A null result means consent is already held, so the reply is true at once.
                    // Otherwise the screen opens, and the boolean reply arrives later through
                    // onActivityResult.
                    val prepareIntent = VpnService.prepare(context)
                    if (prepareIntent != null) {
                        Log.i(TAG, "VPN permission required - showing permission dialog")
                        pendingPermissionResult = result
                        val activity = context as? Activity
                        if (activity != null) {
                            activity.startActivityForResult(prepareIntent, VPN_PERMISSION_REQUEST_CODE)
                        } else {
                            Log.e(TAG, "Context is not an Activity - cannot request VPN permission")
                            result.error("CONTEXT_ERROR", "Cannot request VPN permission: context is not an Activity", null)
                        }
                    } else {
                        Log.i(TAG, "VPN permission already granted")
                        result.success(true)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error requesting VPN permission", e)
                    result.error("PERMISSION_REQUEST_ERROR", "Failed to request VPN permission: ${e.message}", null)
                }
            }

            "checkVpnPermission" -> {
                try {
                    Log.d(TAG, "Checking VPN permission")
                    // Checks without showing any UI: the intent prepare returns is discarded, and
                    // null means consent is held.
                    val hasPermission = VpnService.prepare(context) == null
                    Log.i(TAG, "VPN permission check result: $hasPermission")
                    result.success(hasPermission)
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking VPN permission", e)
                    result.error("PERMISSION_CHECK_ERROR", "Failed to check VPN permission: ${e.message}", null)
                }
            }

            "requestDisableBatteryOptimization" -> {
                try {
                    // Battery optimization and isIgnoringBatteryOptimizations exist from API 23
                    // (M). Older versions reply true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                        val packageName = context.packageName
                        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                            Log.i(TAG, "Requesting to disable battery optimization")
                            pendingBatteryResult = result
                            // This settings action needs a package: URI naming this app, so that
                            // the system asks about this package.
                            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                data = Uri.parse("package:$packageName")
                            }
                            // The screen is launched through the activity itself. The reply waits
                            // for code 1003 in onActivityResult, which reads the exemption state
                            // again.
                            context.startActivityForResult(intent, BATTERY_OPTIMIZATION_REQUEST_CODE)
                        } else {
                            Log.i(TAG, "Battery optimization already disabled")
                            result.success(true)
                        }
                    } else {
                        Log.i(TAG, "Battery optimization not supported on this Android version")
                        result.success(true)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error requesting to disable battery optimization", e)
                    result.error("BATTERY_REQUEST_ERROR", "Failed to request disable battery optimization: ${e.message}", null)
                }
            }

            "checkBatteryOptimization" -> {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                        // This is the same check onActivityResult makes after the settings screen,
                        // so this reply and the request's reply agree for the same state.
                        val isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.packageName)
                        Log.i(TAG, "Battery optimization check: isIgnored=$isIgnoring")
                        result.success(isIgnoring)
                    } else {
                        Log.i(TAG, "Battery optimization not supported on this Android version")
                        result.success(true)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking battery optimization", e)
                    result.error("BATTERY_CHECK_ERROR", "Failed to check battery optimization: ${e.message}", null)
                }
            }

            else -> {
                Log.w(TAG, "Method not implemented: ${call.method}")
                // Unknown method names get notImplemented, which Flutter reports on the Dart side
                // as a MissingPluginException.
                result.notImplemented()
            }
        }
    }
}
