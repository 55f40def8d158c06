/*
 * Exercises the vpn and vpn_test channels through PhoneHost: consent screens, libtun2socks.so
 * started in the foreground service, a restart after an abnormal exit, replacement on a second
 * start, stop, and network recording. ShadowVpnService.setPrepareResult(null) makes
 * VpnService.prepare report consent already given. Checks on processes poll against deadlines
 * because relaunches happen off the test thread.
 */
package app

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.RouteInfo
import app.vpn.VpnNetworks
import com.listen.mobile.vpn.Tun2SocksVpnService
import host.PhoneHost
import host.ShadowTunBuilder
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val host = PhoneHost()
    /**
     * The NetworkCallbacks currently registered on Robolectric's ConnectivityManager.
     */
    private val callbacks get() =
        shadowOf(host.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks

    @After
    fun stopService() {
        host.service?.destroy()
    }

    private fun vpn(line: String) = host.play("com.listen.mobile/vpn $line").single().substringAfter(": ")

    /**
     * Peeks without consuming, so a later "answer" line still finds the screen.
     */
    private fun openScreen() = shadowOf(host.activity).peekNextStartedActivityForResult().requestCode

    private fun startVpn(): Tun2SocksVpnService {
        // Consent first, then a start on port 1090 with the Babel IP; the service exists once
        // PhoneHost has delivered the intent.
        ShadowVpnService.setPrepareResult(null)
        vpn("""startVPN {"socksHost":"127.0.0.1","socksPort":1090,"babelServerIp":"203.0.113.7"}""")
        return host.service!!.get()
    }

    private fun arguments(process: Process) = process.info().arguments().get().joinToString(" ")

    @Test
    fun prepareVpnOpensTheConsentScreenUntilConsentIsGiven() {
        // No reply while the consent screen with code 1001 is open; cancel answers
        // needsPermission=true, ok answers granted, and a third call needs no screen.
        assertTrue(host.play("com.listen.mobile/vpn prepareVPN").isEmpty())
        assertEquals(1001, openScreen())
        assertEquals("success {needsPermission=true, message=VPN permission denied by user}", host.play("answer cancel").single().substringAfter(": "))
        host.play("com.listen.mobile/vpn prepareVPN")
        assertEquals("success {needsPermission=false, message=VPN permission granted}", host.play("answer ok").single().substringAfter(": "))
        assertEquals("success {needsPermission=false, message=VPN permission already granted}", vpn("prepareVPN"))
    }

    @Test
    fun startVpnNeedsConsentThenRunsTun2socksInTheForeground() {
        // Without consent the start is refused before any service intent is sent.
        assertTrue(vpn("startVPN").startsWith("error PERMISSION_ERROR"))
        assertNull(host.service)
        val service = startVpn()
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertTrue(ShadowTunBuilder.routes.any {
            it.type == RouteInfo.RTN_THROW && it.destination.address.hostAddress == "203.0.113.7"
        })
        assertEquals(1, callbacks.size)
        assertTrue(service.process.isAlive)
        assertTrue(arguments(service.process).endsWith("--socks-server-addr 127.0.0.1:1090"))
        assertEquals("success {running=true, socksHost=127.0.0.1, socksPort=1090, babelServerIp=203.0.113.7}", vpn("getVPNStatus"))
    }

    @Test
    fun tun2socksRestartsAfterAnAbnormalExit() {
        val service = startVpn()
        val first = service.process
        // Destroying the process from outside counts as an abnormal exit; the loop waits up to
        // five seconds for a new process.
        first.destroy()
        val deadline = System.currentTimeMillis() + 5000
        while (service.process === first && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(service.process !== first && service.process.isAlive)
    }

    @Test
    fun aSecondStartReplacesTheRunningProcess() {
        val service = startVpn()
        val first = service.process
        // The second start uses port 1091 and no Babel IP; the first process must end, and 300 ms
        // later the second must still be current, so the first's exit caused no relaunch.
        vpn("""startVPN {"socksHost":"127.0.0.1","socksPort":1091}""")
        assertTrue(first.waitFor(5, TimeUnit.SECONDS))
        val second = service.process
        Thread.sleep(300)
        assertTrue(second !== first && second.isAlive && service.process === second)
        assertTrue(arguments(second).endsWith("127.0.0.1:1091"))
    }

    @Test
    fun stopVpnEndsEverythingWithNoRestart() {
        val service = startVpn()
        val process = service.process
        // This reply arrives before the service acts; PhoneHost delivers STOP_VPN afterwards.
        assertEquals("success {success=true, message=VPN stop command sent}", vpn("stopVPN"))
        assertTrue(process.waitFor(5, TimeUnit.SECONDS))
        Thread.sleep(300)
        // The unchanged process after 300 ms shows no relaunch followed the stop.
        assertTrue(service.process === process)
        assertTrue(callbacks.isEmpty())
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
        assertNull(host.service)
        assertEquals("success {running=false, socksHost=null, socksPort=null, babelServerIp=null}", vpn("getVPNStatus"))
    }

    @Test
    fun networksAreRecordedAndALostOneClearsThem() {
        val service = startVpn()
        // Reports a network to the first registered callback, which records it in VpnNetworks;
        // losing it removes the service's entry.
        host.play("network available")
        assertEquals(1, VpnNetworks.recorded[service]!!.size)
        host.play("network lost")
        assertFalse(VpnNetworks.recorded.containsKey(service))
    }

    @Test
    fun testVpnStartsWithTheSettingAndStops() {
        val test = "com.listen.mobile/vpn_test"
        // The test VPN needs consent too.
        assertTrue(host.play("$test startTestVpn").single().contains("PERMISSION_ERROR"))
        ShadowVpnService.setPrepareResult(null)
        assertEquals("$test startTestVpn: success true", host.play("$test startTestVpn").single())
        val process = host.service!!.get().process
        // The host comes from the vpn_test preferences that PhoneHost writes, and the port is
        // 1080.
        assertTrue(arguments(process).endsWith("--socks-server-addr 127.0.0.1:1080"))
        assertEquals("$test stopTestVpn: success true", host.play("$test stopTestVpn").single())
        assertTrue(process.waitFor(5, TimeUnit.SECONDS))
        assertNull(host.service)
    }

    @Test
    fun testChannelScreensAnswerBothWays() {
        val test = "com.listen.mobile/vpn_test"
        // For each pair: check is false, cancel answers false, ok answers true, check turns true,
        // and a further request answers true at once without a screen.
        for ((request, check, code) in listOf(
            Triple("requestVpnPermission", "checkVpnPermission", 1002),
            Triple("requestDisableBatteryOptimization", "checkBatteryOptimization", 1003),
        )) {
            assertEquals("$test $check: success false", host.play("$test $check").single())
            host.play("$test $request")
            assertEquals(code, openScreen())
            assertEquals("$test $request: success false", host.play("answer cancel").single())
            host.play("$test $request")
            assertEquals("$test $request: success true", host.play("answer ok").single())
            assertEquals("$test $check: success true", host.play("$test $check").single())
            assertEquals("$test $request: success true", host.play("$test $request").single())
        }
    }
}
