/*
 * Answers Flutter method-channel calls that start, stop, query and probe a Babel client reached
 * only through reflection on babel.Babel, plus a key-event callback kept apart from that state.
 * The client object and the running flag are shared state: startBabel sets both, stopBabel clears
 * both and getBabelStatus only reads them, so stop and status reflect whatever the last start left
 * behind. startBabel does its reflective work on an IO coroutine and answers on the main
 * dispatcher, while the other calls answer on the calling thread. Unknown method names get
 * notImplemented.
 */
package app.babel

import app.keyboard.PendingKeyEvent
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Babel 方法通道处理器
 *
 * 处理 Flutter 与 Android 之间的 Babel 相关通信
 */
class BabelMethodHandler : MethodChannel.MethodCallHandler {
    /**
     * Held as Any because its type is known only at run time, so every call on it goes through
     * getMethod and invoke; it is set inside the start coroutine before the isRunning check and
     * cleared on start failure or stop.
     */
    var babelClient: Any? = null
    /**
     * Drives the early returns of startBabel and stopBabel and is reported as running by
     * getBabelStatus; it turns true before the client exists, while the start coroutine is still
     * building it.
     */
    var running = false
    // The key event that onKeyEventHandled answers, and whether it has been called.
    var pendingKeyEvent: PendingKeyEvent? = null
    var keyEventHandledCalled = false
    /**
     * Each branch answers result once, either directly or from a main-dispatcher coroutine; the
     * return statements inside the branches leave onMethodCall itself.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startBabel" -> {
                try {
                    // 检查Babel是否已经在运行
                    if (running) {
                        Log.w(TAG, "Babel is already running")
                        result.success(
                            mapOf<String, Any>(
                                "success" to true,
                                "message" to "Babel is already running",
                            ),
                        )
                        return
                    }

                    // 获取配置和端口参数
                    val config = call.argument<String>("config")
                    // A missing localPort falls back to 1088; the port is only logged and echoed
                    // back in the reply, and is not handed to the client here.
                    val localPort = call.argument<Int>("localPort") ?: 1088

                    // Checked after the already-running test, so a second start without config
                    // still gets the already-running success reply.
                    if (config == null) {
                        result.error("INVALID_CONFIG", "Configuration is required", null)
                        return
                    }

                    Log.i(TAG, "Starting Babel with config: <redacted>")
                    Log.i(TAG, "Local SOCKS5 port: $localPort")

                    // Marked running before the background start, so a second startBabel that
                    // arrives meanwhile answers already running; the catch below clears it.
                    running = true
                    // 在后台线程中运行
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            Log.i(TAG, "Starting Babel service with config: <redacted>")
                            Log.i(TAG, "Local SOCKS5 port: $localPort")

                            // 通过反射创建Babel客户端
                            val babelClass = Class.forName("babel.Babel")
                            // newBabelClient is looked up as a static method taking one String,
                            // hence the null receiver in invoke; a missing class or method throws
                            // here and lands in the catch below.
                            val newBabelClientMethod =
                                babelClass.getMethod("newBabelClient", String::class.java)
                            babelClient = newBabelClientMethod.invoke(null, config)

                            if (babelClient == null) {
                                throw Exception("Failed to create Babel client")
                            }

                            // 启动Babel服务
                            val startMethod = babelClient!!.javaClass.getMethod("start")
                            startMethod.invoke(babelClient)

                            // 检查是否启动成功
                            val isRunningMethod =
                                babelClient!!.javaClass.getMethod("isRunning")
                            // The result is cast to Boolean, so a method returning another type
                            // throws ClassCastException and is handled as a start failure.
                            val isRunning = isRunningMethod.invoke(babelClient) as Boolean

                            if (isRunning) {
                                running = true
                                Log.i(TAG, "Babel started successfully on port $localPort")

                                // The success reply is sent from the main thread, where Flutter
                                // expects method-channel results.
                                CoroutineScope(Dispatchers.Main).launch {
                                    // 获取服务器地址
                                    var serverAddr = ""
                                    // A missing or failing getServerAddress leaves serverAddr
                                    // empty instead of turning a successful start into an error.
                                    try {
                                        val getServerAddressMethod =
                                            babelClient!!.javaClass.getMethod("getServerAddress")
                                        serverAddr =
                                            getServerAddressMethod.invoke(babelClient) as String
                                    } catch (e: Exception) {
                                        // 忽略反射错误
                                    }

                                    result.success(
                                        mapOf<String, Any?>(
                                            "success" to true,
                                            "message" to "Babel started successfully",
                                            "localPort" to localPort,
                                            "serverAddr" to serverAddr,
                                        ),
                                    )
                                }
                            } else {
                                throw Exception("Babel failed to start")
                            }
                        } catch (e: Exception) {
                            // Any failure in the coroutine rolls back the running flag set before
                            // launch and drops the client, so the next startBabel starts over from
                            // the beginning.
                            Log.e(TAG, "Error starting Babel", e)
                            running = false
                            babelClient = null

                            // 在主线程中返回错误结果
                            CoroutineScope(Dispatchers.Main).launch {
                                result.error("START_ERROR", e.message, null)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Covers only the synchronous part before launch; failures inside the
                    // coroutine are answered by its own catch.
                    Log.e(TAG, "Error in startBabel", e)
                    result.error("START_ERROR", e.message, null)
                }
            }

            "stopBabel" -> {
                try {
                    Log.i(TAG, "Stopping Babel...")

                    // Stopping when the flag is false is answered as success rather than as an
                    // error.
                    if (!running) {
                        Log.w(TAG, "Babel is not running")
                        result.success(
                            mapOf<String, Any>(
                                "success" to true,
                                "message" to "Babel is not running",
                            ),
                        )
                        return
                    }

                    // State is cleared whether stop succeeds or throws, and the caller gets the
                    // same success reply either way; a stop failure shows only in the log.
                    try {
                        Log.i(TAG, "Stopping Babel service")

                        // 通过反射停止Babel客户端
                        if (babelClient != null) {
                            val stopMethod = babelClient!!.javaClass.getMethod("stop")
                            stopMethod.invoke(babelClient)
                        }
                        babelClient = null
                        running = false

                        Log.i(TAG, "Babel service stopped successfully")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error stopping Babel service: ${e.message}")
                        babelClient = null
                        running = false
                    }

                    result.success(
                        mapOf<String, Any>(
                            "success" to true,
                            "message" to "Babel stopped successfully",
                        ),
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Error stopping Babel", e)
                    result.error("STOP_ERROR", e.message, null)
                }
            }

            "getBabelStatus" -> {
                try {
                    // 检查实际运行状态
                    var isActuallyRunning = false
                    var actualPort = 0
                    var serverAddr = ""

                    // Each probe has its own try, so one missing method does not hide the others;
                    // a null client or a failed probe leaves the defaults false, 0 and empty.
                    try {
                        if (babelClient != null) {
                            val isRunningMethod =
                                babelClient!!.javaClass.getMethod("isRunning")
                            isActuallyRunning = isRunningMethod.invoke(babelClient) as Boolean
                        }
                    } catch (e: Exception) {
                        // 忽略反射错误
                    }

                    try {
                        if (babelClient != null) {
                            val getLocalPortMethod = babelClient!!.javaClass.getMethod("getLocalPort")
                            actualPort = getLocalPortMethod.invoke(babelClient) as Int
                        }
                    } catch (e: Exception) {
                        // 忽略反射错误
                    }

                    try {
                        if (babelClient != null) {
                            val getServerAddressMethod =
                                babelClient!!.javaClass.getMethod("getServerAddress")
                            serverAddr = getServerAddressMethod.invoke(babelClient) as String
                        }
                    } catch (e: Exception) {
                        // 忽略反射错误
                    }

                    // running is this handler's flag and processAlive is the client's own
                    // isRunning answer, so they can differ, for example running true and
                    // processAlive false while a start is still building the client.
                    val statusMap =
                        mapOf<String, Any?>(
                            "running" to running,
                            "processAlive" to isActuallyRunning,
                            "localPort" to actualPort,
                            "serverAddr" to serverAddr,
                        )

                    Log.d(TAG, "Babel status: $statusMap")
                    result.success(statusMap)
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting Babel status", e)
                    result.error("STATUS_ERROR", e.message, null)
                }
            }

            "isBabelAvailable" -> {
                // 检查 Babel AAR 是否可用
                try {
                    // Availability means the class loads and newBabelClient returns non-null for a
                    // fixed sample config; the probe client is never started or stored, and every
                    // failure answers false rather than an error.
                    try {
                        // 首先检查类是否存在
                        val babelClass = Class.forName("babel.Babel")

                        val testConfig =
                            "{\"log_level\":\"info\",\"client\":{\"socks5_port\":1088,\"server_addr\":\"test:8080\",\"token\":\"test\",\"encrypt\":false,\"protocol\":\"tcp\"}}"
                        val testClient =
                            babelClass
                                .getMethod("newBabelClient", String::class.java)
                                .invoke(null, testConfig)

                        if (testClient != null) {
                            Log.d(TAG, "Babel AAR is available and functional")
                            result.success(true)
                        } else {
                            Log.e(TAG, "Failed to create Babel client")
                            result.success(false)
                        }
                    } catch (e: ClassNotFoundException) {
                        // ClassNotFoundException is caught ahead of the general Exception so a
                        // missing class gets its own log message; both answer false.
                        Log.e(TAG, "Babel class not found - AAR may not be properly integrated")
                        result.success(false)
                    } catch (e: Exception) {
                        Log.e(TAG, "Babel AAR test failed: ${e.message}")
                        result.success(false)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking Babel availability", e)
                    result.success(false)
                }
            }

            else -> result.notImplemented()
        }
    }

    // Uses [keyEventHandledCalled] as the called-once flag and [pendingKeyEvent] as the pending key
    // event, apart from the Babel state.
    fun onKeyEventHandled(handled: Boolean) {
        // A second call throws IllegalStateException.
        check(!keyEventHandledCalled) {
            "The onKeyEventHandledCallback should be called exactly once."
        }
        keyEventHandledCalled = true
        // pendingKeyEvent must be set here, or this throws NullPointerException.
        val pendingEvent = pendingKeyEvent!!
        // Each response decrements the shared counter and ORs in its answer: with two responders
        // answering false then true, the count goes 1 then 0, handled ends true, and the event is
        // not redispatched.
        val currentCount = pendingEvent.pendingResponses - 1
        pendingEvent.pendingResponses = currentCount
        pendingEvent.handled = pendingEvent.handled or handled

        // Redispatch happens only when the last response arrives and no responder handled the
        // event; an earlier true suppresses it.
        if (currentCount == 0 && !pendingEvent.handled) {
            pendingEvent.manager.redispatch(pendingEvent.event)
        }
    }

    companion object {
        private const val TAG = "BabelMethodChannelHandler"
    }
}
