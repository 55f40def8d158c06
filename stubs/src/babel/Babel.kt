// Stand-in for the Babel client library (Go, bound as package babel), which can't be had here.
// newBabelClient parses the JSON config; start() opens the local SOCKS5 port on loopback, and
// stop() closes it. It does not proxy traffic to the server.
package babel

import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject

/**
 * isRunning is true only between start and stop, and getLocalPort gives 0 before start or after
 * stop.
 */
object Babel {
    /** Throws on a config that is not JSON or lacks client.socks5_port or client.server_addr. */
    @JvmStatic
    fun newBabelClient(config: String): BabelClient {
        val client = JSONObject(config).getJSONObject("client")
        return BabelClient(client.getInt("socks5_port"), client.getString("server_addr"))
    }
}

class BabelClient(private val port: Int, private val serverAddress: String) {
    private var socket: ServerSocket? = null

    /** Throws when the port is already taken. */
    fun start() {
        socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    }

    fun stop() {
        socket?.close()
        socket = null
    }

    fun isRunning(): Boolean = socket?.isClosed == false

    fun getLocalPort(): Int = socket?.localPort ?: 0

    fun getServerAddress(): String = serverAddress
}
