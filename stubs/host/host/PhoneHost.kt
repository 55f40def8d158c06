// Stand-in for the phone and the Dart side, under Robolectric: it starts MainActivity, sends
// method-channel calls through the engine's messenger, answers the system screens that the app
// opens, reports network changes, and delivers the app's service intents as Android would.
package host

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import app.vpn.VpnNetworks
import com.listen.jp.mobile.listen_mobile.MainActivity
import com.listen.mobile.vpn.Tun2SocksVpnService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

class PhoneHost {
    val activity: MainActivity
    /** Every reply in the order it arrived, as "channel method: reply". */
    val replies = ArrayList<String>()
    var service: ServiceController<Tun2SocksVpnService>? = null
    private var waiting = 0
    private var startId = 0

    init {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = File("stubs/lib").absolutePath
        // The test VPN's proxy points at this machine.
        app.getSharedPreferences("vpn_test", Context.MODE_PRIVATE).edit()
            .putString("socksHost", "127.0.0.1").apply()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Plays one line of a calls file and returns the replies that arrived before a screen opened. */
    fun play(line: String): List<String> {
        val before = replies.size
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        when {
            words[0] == "answer" -> answer(words[1] == "ok")
            words[0] == "network" -> network(words[1] == "available")
            else -> send(words[0], words[1], words.getOrNull(2)?.let { toMap(JSONObject(it)) })
        }
        settle()
        return replies.drop(before)
    }

    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key -> json.opt(key).takeIf { it != JSONObject.NULL } }

    private fun send(channel: String, method: String, arguments: Map<String, Any?>?) {
        waiting++
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = reply(channel, method, "success $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply(channel, method, "error $errorCode: $errorMessage")
            override fun notImplemented() = reply(channel, method, "not implemented")
        })
    }

    private fun reply(channel: String, method: String, text: String) {
        waiting--
        replies.add("$channel $method: $text")
        println("<- ${replies.last()}")
    }

    /** The user answers the screen that the app opened last; ok also grants what it asked for. */
    private fun answer(ok: Boolean) {
        val screen = shadowOf(activity).nextStartedActivityForResult ?: return println("no screen is open")
        if (ok && screen.intent.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
            val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            shadowOf(power).setIgnoringBatteryOptimizations(activity.packageName, true)
        } else if (ok) {
            ShadowVpnService.setPrepareResult(null)
        }
        shadowOf(activity).receiveResult(screen.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    private fun network(available: Boolean) {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = shadowOf(cm).networkCallbacks.firstOrNull() ?: return println("no network callback")
        val network = ShadowNetwork.newInstance(100)
        if (available) callback.onAvailable(network) else callback.onLost(network)
        println("underlying networks recorded: ${VpnNetworks.recorded.values.map { it.toList() }}")
    }

    /** Runs the main looper until no reply is owed or a screen waits, then delivers service intents. */
    private fun settle() {
        val deadline = System.currentTimeMillis() + 5000
        while (waiting > 0 && shadowOf(activity).peekNextStartedActivityForResult() == null &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val app = RuntimeEnvironment.getApplication()
        // Android delivers a started service's intents by itself; here they wait in Robolectric's
        // queue until this loop, each reaches onStartCommand with flags 0, and a service that
        // called stopSelf is destroyed at once.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service?.withIntent(intent)
                ?: Robolectric.buildService(Tun2SocksVpnService::class.java, intent).create()
            service = controller.startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
    }
}
