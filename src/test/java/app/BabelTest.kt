/*
 * Drives the babel channel through PhoneHost, and once through a BabelMethodHandler called
 * directly, using real local sockets. A running client listens on its configured local port, so a
 * connect that succeeds or fails tells started from stopped. The last test also covers one
 * key-event answer and two starts sent back to back.
 */
package app

import android.os.Looper
import android.view.KeyEvent
import app.babel.BabelMethodHandler
import app.keyboard.PendingKeyEvent
import host.PhoneHost
import io.flutter.embedding.android.KeyboardManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BabelTest {
    private val host = PhoneHost()

    /**
     * The config value is itself JSON, escaped inside the outer object, and localPort repeats the
     * SOCKS5 port; port 5000 gives socks5_port 5000 and localPort 5000.
     */
    private fun config(port: Int) =
        """{"config":"{\"client\":{\"socks5_port\":$port,\"server_addr\":\"127.0.0.1:9000\",\"token\":\"t\"}}","localPort":$port}"""

    /**
     * Binding port 0 lets the system pick an unused port, which is then released for the client to
     * bind.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Expects exactly one reply and strips the "channel method: " prefix, leaving for example
     * "success {...}".
     */
    private fun play(line: String) = host.play("com.listen.mobile/babel $line").single().substringAfter(": ")

    @Test
    fun startStatusStopAndAvailability() {
        val port = freePort()
        assertEquals(
            "success {success=true, message=Babel started successfully, localPort=$port, serverAddr=127.0.0.1:9000}",
            play("startBabel " + config(port))
        )
        // Connecting succeeds only because the started client is listening on that port.
        Socket("127.0.0.1", port).close()
        assertEquals("success {running=true, processAlive=true, localPort=$port, serverAddr=127.0.0.1:9000}", play("getBabelStatus"))
        // A start while running is a success with its own message, not an error.
        assertEquals("success {success=true, message=Babel is already running}", play("startBabel " + config(port)))
        assertEquals("success {success=true, message=Babel stopped successfully}", play("stopBabel"))
        // The refused connection shows that stop closed the listener.
        assertThrows(java.io.IOException::class.java) { Socket("127.0.0.1", port).close() }
        // After stop the status resets port to 0 and serverAddr to empty.
        assertEquals("success {running=false, processAlive=false, localPort=0, serverAddr=}", play("getBabelStatus"))
        assertEquals("success {success=true, message=Babel is not running}", play("stopBabel"))
        assertEquals("success true", play("isBabelAvailable"))
    }

    @Test
    fun startErrorsLeaveRoomForALaterStart() {
        assertEquals("error INVALID_CONFIG: Configuration is required", play("startBabel {}"))
        // Config that does not parse gives START_ERROR with a null message.
        assertEquals("error START_ERROR: null", play("""startBabel {"config":"not json"}"""))
        val taken = ServerSocket(0)
        // A port already bound by another socket also gives START_ERROR; once that socket closes,
        // the same port starts, so a failed start leaves nothing marked as running.
        assertEquals("error START_ERROR: null", play("startBabel " + config(taken.localPort)))
        taken.close()
        assertEquals(true, play("startBabel " + config(taken.localPort)).contains("Babel started successfully"))
        play("stopBabel")
    }

    @Test
    fun aKeyEventAnswerAndASecondStartUnderWayLeaveOneReachableClient() {
        val handler = BabelMethodHandler()
        val events = ArrayList<KeyEvent>()
        // One response is owed, so this single unhandled answer redispatches the event once
        // through the manager.
        handler.pendingKeyEvent = PendingKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), KeyboardManager { events.add(it) }, 1)
        handler.onKeyEventHandled(false)
        assertEquals(1, events.size)
        val replies = ArrayList<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add((result as Map<*, *>)["message"]) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add(errorCode) }
            override fun notImplemented() {}
        }
        val port = freePort()
        val start = JSONObject(config(port))
        val call = MethodCall("startBabel", mapOf("config" to start.getString("config"), "localPort" to port))
        // Both starts go out before the main looper runs; replies arrive through it, so the loop
        // below idles it until two replies or five seconds pass.
        handler.onMethodCall(call, result)
        handler.onMethodCall(call, result)
        val deadline = System.currentTimeMillis() + 5000
        while (replies.size < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The second start answers first, reporting the start already under way, and the first
        // then reports success.
        assertEquals(listOf("Babel is already running", "Babel started successfully"), replies)
        handler.onMethodCall(MethodCall("stopBabel", null), result)
        // One stop closes the port, so only one client was ever started.
        assertThrows(java.io.IOException::class.java) { Socket("127.0.0.1", port).close() }
    }
}
