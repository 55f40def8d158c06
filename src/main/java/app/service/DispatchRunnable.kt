package app.service

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.startup.StartupTask
import com.listen.mobile.vpn.Tun2SocksVpnService
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.k_2

/**
 * kind picks both the action and how target is cast, so a target of the wrong type throws
 * ClassCastException.
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as MethodChannel.Result).notImplemented()

            1 -> {
                // Waits for the tun2socks process and restarts it after an abnormal exit
                Log.i("Tun2SocksVpnService", "libtun2socks.so check")
                val svc = target as Tun2SocksVpnService
                // waitFor blocks this thread until the process exits, so this branch must not run
                // on the main thread.
                val exitCode = svc.process.waitFor()
                Log.i("Tun2SocksVpnService", "libtun2socks.so exited with code: $exitCode")
                // A zero exit code, or shouldRestart being false, leaves the process stopped.
                if (svc.shouldRestart && exitCode != 0) {
                    Log.i("Tun2SocksVpnService", "libtun2socks.so restart due to abnormal exit")
                    svc.restart()
                }
            }

            2 -> {
                // Sends the delayed pause and stop events once their counters are back at zero
                val owner = target as ProcessLifecycleOwner
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // The stop branch also needs pauseSent, which only the pause branch sets, so stop
                // never goes out before pause.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }

            3 -> {
                val loader = (target as StartupTask).loader
                loader.flutterJNI.prefetchDefaultFontManager()
            }

            else -> (target as k_2).f(false)
        }
    }
}
