/*
 * Starts MainActivity through PhoneHost and sends one known and one unknown method to each
 * channel. The expected replies show no VPN running, no VPN consent yet, Babel available, and
 * notImplemented for unknown methods everywhere.
 */
package app

import host.PhoneHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun mainActivityStartsAndEachChannelAnswers() {
        val host = PhoneHost()
        assertEquals(
            listOf(
                "com.listen.mobile/vpn getVPNStatus: success {running=false, socksHost=null, socksPort=null, babelServerIp=null}",
                "com.listen.mobile/vpn_test checkVpnPermission: success false",
                "com.listen.mobile/babel isBabelAvailable: success true",
                "com.listen.mobile/vpn noSuchMethod: not implemented",
                "com.listen.mobile/vpn_test noSuchMethod: not implemented",
                "com.listen.mobile/babel noSuchMethod: not implemented",
            ),
            listOf(
                "vpn getVPNStatus", "vpn_test checkVpnPermission", "babel isBabelAvailable",
                "vpn noSuchMethod", "vpn_test noSuchMethod", "babel noSuchMethod",
            ).flatMap { host.play("com.listen.mobile/$it") }
        )
    }
}
