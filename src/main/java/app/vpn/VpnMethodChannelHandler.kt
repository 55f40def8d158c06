/*
 * Bridges Flutter method calls to the VPN service. "prepareVPN" asks the system for VPN consent,
 * "startVPN" and "stopVPN" send START_VPN or STOP_VPN intents to Tun2SocksVpnService, and
 * "getVPNStatus" returns a copy of VpnStatus.values. Consent is asynchronous: onMethodCall parks
 * the Dart result in pendingResult and opens the system consent screen, and onActivityResult
 * answers it later under request code 1001. For that reply to reach Dart, the handler has to be
 * registered both as a method call handler and as an activity result listener. startVPN refuses to
 * run until consent exists, so prepareVPN must succeed first.
 */
package app.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.util.Log

import app.compat.ServiceLauncher

import com.listen.jp.mobile.listen_mobile.MainActivity
import com.listen.mobile.vpn.Tun2SocksVpnService

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class VpnMethodChannelHandler(
    private val context: MainActivity
) : MethodChannel.MethodCallHandler,
    PluginRegistry.ActivityResultListener {

    /**
     * Code 1001 marks this handler's consent screen. It differs from the 1002 and 1003 used by
     * VpnTestChannelHandler, so each handler recognises only its own activity results.
     */
    companion object {
        private const val TAG = "VPNMethodChannelHandler"
        private const val VPN_REQUEST_CODE = 1001
    }

    /**
     * Holds the Dart result while the consent screen is open. Only prepareVPN sets it, and
     * onActivityResult clears it before replying, so that result gets at most one answer.
     */
    private var pendingResult: MethodChannel.Result? = null

    /**
     * Returns true only for request code 1001, which tells Flutter the result was consumed. Every
     * other code returns false and is left to other listeners.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            VPN_REQUEST_CODE -> {
                // The field is read and cleared before replying, so a repeated callback finds null
                // and cannot answer the same Result twice.
                val result = pendingResult
                pendingResult = null
                if (result != null) {
                    // Any code other than RESULT_OK, including RESULT_CANCELED when the user backs
                    // out, counts as denial. Both outcomes reply through success, with
                    // needsPermission carrying the answer, and never through error.
                    if (resultCode == Activity.RESULT_OK) {
                        Log.i(TAG, "VPN permission granted by user")
                        result.success(mapOf("needsPermission" to false, "message" to "VPN permission granted"))
                    } else {
                        Log.w(TAG, "VPN permission denied by user")
                        result.success(mapOf("needsPermission" to true, "message" to "VPN permission denied by user"))
                    }
                }
                return true
            }
        }
        return false
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "prepareVPN" -> {
                try {
                    // VpnService.prepare returns null when this app already holds VPN consent, and
                    // otherwise an intent for the system consent screen.
                    val prepareIntent = VpnService.prepare(context)
                    if (prepareIntent != null) {
                        Log.w(TAG, "VPN permission required - requesting permission")
                        // Stored before the screen is launched so that onActivityResult can answer
                        // it, which means the reply to Dart comes only after the user decides.
                        pendingResult = result
                        val activity = context as? Activity
                        if (activity != null) {
                            activity.startActivityForResult(prepareIntent, VPN_REQUEST_CODE)
                        } else {
                            Log.e(TAG, "Context is not an Activity - cannot request VPN permission")
                            result.error(
                                "PERMISSION_ERROR",
                                "Cannot request VPN permission: context is not an Activity",
                                null
                            )
                        }
                    } else {
                        Log.i(TAG, "VPN permission already granted")
                        result.success(mapOf("needsPermission" to false, "message" to "VPN permission already granted"))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error preparing VPN", e)
                    result.error("PREPARE_ERROR", e.message, null)
                }
            }

            "startVPN" -> {
                try {
                    // Consent is checked again here because startVPN can be called without a prior
                    // prepareVPN. Without consent it fails instead of opening the screen.
                    val prepareIntent = VpnService.prepare(context)
                    if (prepareIntent != null) {
                        Log.e(TAG, "VPN permission not granted - cannot start VPN")
                        result.error("PERMISSION_ERROR", "VPN permission not granted. Please call prepareVPN first.", null)
                        return
                    }

                    val socksHost = call.argument<String>("socksHost") ?: "127.0.0.1"
                    val socksPort = call.argument<Int>("socksPort") ?: 1080
                    // read but not passed on to the service
                    val enableBabel = call.argument<Boolean>("useBabel")
                    // Defaults to an empty string when absent. It is still put into the intent and
                    // echoed back in the reply.
                    val babelServerIp = call.argument<String>("babelServerIp") ?: ""

                    Log.i(TAG, "Starting VPN with SOCKS5 proxy $socksHost:$socksPort, Babel server IP: $babelServerIp")

                    // The service gets the command as action START_VPN together with these three
                    // extras.
                    val intent = Intent(context, Tun2SocksVpnService::class.java).apply {
                        action = "START_VPN"
                        putExtra("socksHost", socksHost)
                        putExtra("socksPort", socksPort)
                        putExtra("babelServerIp", babelServerIp)
                    }

                    ServiceLauncher.start(context, intent)
                    Log.i(TAG, "VPN start command sent to service")
                    // Success only reports that the start command was issued. The tunnel's state
                    // is not checked before replying.
                    result.success(mapOf(
                        "success" to true,
                        "message" to "VPN start command sent",
                        "socksHost" to socksHost,
                        "socksPort" to socksPort,
                        "babelServerIp" to babelServerIp
                    ))
                } catch (e: Exception) {
                    Log.e(TAG, "Error starting VPN", e)
                    result.error("START_ERROR", e.message, null)
                }
            }

            "stopVPN" -> {
                try {
                    val intent = Intent(context, Tun2SocksVpnService::class.java).apply {
                        action = "STOP_VPN"
                    }
                    // Stopping goes through plain startService, not ServiceLauncher.
                    context.startService(intent)
                    result.success(mapOf("success" to true, "message" to "VPN stop command sent"))
                } catch (e: Exception) {
                    Log.e(TAG, "Error stopping VPN", e)
                    result.error("STOP_ERROR", e.message, null)
                }
            }

            "getVPNStatus" -> {
                try {
                    // refresh runs before the copy is taken, so the snapshot includes whatever it
                    // updates. Later changes do not alter the map already sent.
                    VpnStatus.refresh()
                    // hand out a snapshot, not the live map
                    val status = VpnStatus.values.toMap()
                    Log.d(TAG, "VPN status: $status")
                    result.success(status)
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting VPN status", e)
                    result.error("STATUS_ERROR", e.message, null)
                }
            }

            else -> result.notImplemented()
        }
    }
}
