/*
 * Keeps the last networks given for each service instance and passes the same array to
 * setUnderlyingNetworks; clear drops the entry and passes null, which Android reads as the default
 * network.
 */
package app.vpn

import android.net.Network

import com.listen.mobile.vpn.Tun2SocksVpnService

/** The underlying networks recorded for each VPN service, which the service also hands to Android. */
object VpnNetworks {
    val recorded = HashMap<Tun2SocksVpnService, Array<Network>>()

    @Synchronized
    fun update(service: Tun2SocksVpnService, networks: Array<Network>) {
        recorded[service] = networks
        service.setUnderlyingNetworks(networks)
    }

    @Synchronized
    fun clear(service: Tun2SocksVpnService) {
        recorded.remove(service)
        service.setUnderlyingNetworks(null)
    }
}
