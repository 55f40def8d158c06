/*
 * Runs a VPN whose tunnel traffic is relayed by the bundled libtun2socks.so to a SOCKS5 proxy.
 * startVpn tears down any earlier session, reads the proxy and an optional server IP from the
 * intent, goes foreground, builds the tunnel, registers a network callback and launches the
 * process. teardown undoes this on STOP_VPN, on a failed establish, before each start and in
 * onDestroy. startVpn, restart and teardown share the instance lock, so a relaunch never
 * interleaves with a start or teardown.
 */
package com.listen.mobile.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import app.service.DispatchRunnable
import app.vpn.LazyServiceProvider
import app.vpn.VpnNetworks

import java.io.File
import java.net.InetAddress

/**
 * START_VPN builds the tunnel and runs libtun2socks.so between it and the SOCKS5 proxy; STOP_VPN
 * tears both down and stops the service.
 */
class Tun2SocksVpnService : VpnService() {

    companion object {
        private const val TAG = "Tun2SocksVpnService"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1

        /** The service whose tunnel is up, or null. */
        @Volatile
        var current: Tun2SocksVpnService? = null
            private set
    }

    /**
     * Replaced on every launch; current is set only after the first launch, so VpnStatus never
     * reads it uninitialized.
     */
    lateinit var process: Process

    @Volatile
    var shouldRestart = false
    var socksHost = ""
        private set
    var socksPort = 0
        private set
    var babelServerIp = ""
        private set

    private var tun: ParcelFileDescriptor? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START_VPN" -> startVpn(intent)
            "STOP_VPN" -> stopVpn()
        }
        // With START_NOT_STICKY a killed service is not recreated with a null intent; a null or
        // unknown action does nothing.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        teardown()
        super.onDestroy()
    }

    @Synchronized
    private fun startVpn(intent: Intent) {
        // A second START_VPN ends the old process and closes its tunnel before the new one opens.
        teardown()
        socksHost = intent.getStringExtra("socksHost") ?: "127.0.0.1"
        socksPort = intent.getIntExtra("socksPort", 1080)
        babelServerIp = intent.getStringExtra("babelServerIp") ?: ""
        Log.i(TAG, "Starting VPN via $socksHost:$socksPort, Babel server IP: $babelServerIp")
        // Going foreground before establish means even the failure path below has called
        // startForeground.
        goForeground()

        val builder = Builder()
            .setSession("Tun2Socks VPN")
            .setMtu(1500)
            .addAddress(InetAddress.getByName("10.0.0.2"), 24)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // The Babel client reaches its server directly; excluding routes needs Android 13.
        if (babelServerIp.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val server = InetAddress.getByName(babelServerIp)
            builder.excludeRoute(IpPrefix(server, server.address.size * 8))
        }
        tun = builder.establish()
        // establish returns null when the app is not prepared for VPN; stopVpn then also removes
        // the notification.
        if (tun == null) {
            Log.e(TAG, "Failed to establish the tunnel")
            stopVpn()
            return
        }

        val cm = LazyServiceProvider(this, 0).invoke() as ConnectivityManager
        val callback = LazyServiceProvider(this, 1).invoke() as ConnectivityManager.NetworkCallback
        // NOT_VPN keeps the tunnel itself out of the networks the callback reports.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        cm.registerNetworkCallback(request, callback)
        networkCallback = callback

        shouldRestart = true
        launch()
        // Published last, so readers of current always find a launched process.
        current = this
    }

    /**
     * Launches libtun2socks.so again, unless the tunnel is closed or a later start already replaced
     * the process that exited.
     */
    @Synchronized
    fun restart() {
        // After a second start, process is the new live one, so nothing launches; after teardown,
        // tun is null.
        if (tun != null && !process.isAlive) launch()
    }

    /** Runs libtun2socks.so on the tunnel and watches it from a thread of its own. */
    private fun launch() {
        val command = listOf(
            File(applicationInfo.nativeLibraryDir, "libtun2socks.so").path,
            "--tunfd", tun!!.fd.toString(),
            "--socks-server-addr", "$socksHost:$socksPort"
        )
        process = ProcessBuilder(command).inheritIO().start()
        Log.i(TAG, "libtun2socks.so started: ${command.joinToString(" ")}")
        // VpnTest shows that when this process is killed while the tunnel is up, a new one
        // replaces it.
        Thread(DispatchRunnable(1, this)).start()
    }

    private fun goForeground() {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("VPN connected")
            .setContentText("SOCKS5 $socksHost:$socksPort")
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun stopVpn() {
        teardown()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i(TAG, "VPN stopped")
    }

    /** Ends the process with no restart, unregisters the callback and closes the tunnel. */
    @Synchronized
    private fun teardown() {
        // Cleared first; with tun becoming null below, a later restart launches nothing.
        shouldRestart = false
        // The guard covers a teardown before any launch, as at the top of the first startVpn or in
        // onDestroy.
        if (::process.isInitialized) process.destroy()
        networkCallback?.let {
            (LazyServiceProvider(this, 0).invoke() as ConnectivityManager).unregisterNetworkCallback(it)
            VpnNetworks.clear(this)
        }
        networkCallback = null
        tun?.close()
        tun = null
        if (current === this) current = null
    }
}
