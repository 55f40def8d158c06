/*
 * Chooses the start call by API level; from 26 on, the started service must soon call
 * startForeground, or Android treats it as an error.
 */
package app.compat

import android.content.Context
import android.content.Intent
import android.os.Build

object ServiceLauncher {
    /** From Android 8 a service that goes foreground is started as a foreground service. */
    fun start(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
