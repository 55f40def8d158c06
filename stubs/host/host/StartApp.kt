// The README's start command: MainActivity under Robolectric, with the calls file named by
// -Dcalls played one line at a time, printing each reply and the app's log lines.
package host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Blank and #-prefixed lines are skipped, and any service PhoneHost started is destroyed after the
 * last line.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = PhoneHost()
        for (line in File(System.getProperty("calls")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            println("-> $line")
            host.play(line)
        }
        host.service?.destroy()
    }
}
