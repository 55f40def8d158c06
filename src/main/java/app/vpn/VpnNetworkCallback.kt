/*
 * Forwards each newly available or changed network to VpnNetworks.update as a one-element array
 * for the VPN service, and calls VpnNetworks.clear whenever a network is lost.
 */
package app.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import com.listen.mobile.vpn.Tun2SocksVpnService

class VpnNetworkCallback(
    private val service: Tun2SocksVpnService
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        VpnNetworks.update(service, arrayOf(network))
    }

    override fun onLost(network: Network) {
        VpnNetworks.clear(service)
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        VpnNetworks.update(service, arrayOf(network))
    }
}
