/*
 * refresh overwrites four keys of the shared map under the object lock; with no current service,
 * running is false and the other three are null, as AppTest expects.
 */
package app.vpn

import com.listen.mobile.vpn.Tun2SocksVpnService

object VpnStatus {
    val values = HashMap<String, Any?>()

    /** Reads the running service, and whether its tun2socks process is alive, into [values]. */
    @Synchronized
    fun refresh() {
        val service = Tun2SocksVpnService.current
        values["running"] = service != null && service.process.isAlive
        values["socksHost"] = service?.socksHost
        values["socksPort"] = service?.socksPort
        values["babelServerIp"] = service?.babelServerIp
    }
}
