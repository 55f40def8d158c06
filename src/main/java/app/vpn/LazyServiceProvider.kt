package app.vpn

import android.content.Context
import android.net.ConnectivityManager

import com.listen.mobile.vpn.Tun2SocksVpnService

/**
 * Deferred factory for a service dependency. Each call builds a new value; a non-zero kind gets a
 * new callback every time.
 */
class LazyServiceProvider(
    private val service: Tun2SocksVpnService,
    private val kind: Int
) : Function0<Any> {
    override fun invoke(): Any {
        // kind 0 supplies the connectivity manager, any other kind a network callback
        return when (kind) {
            0 -> service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            else -> VpnNetworkCallback(service)
        }
    }
}
