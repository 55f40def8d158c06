/*
 * Tests onKeyEventHandled against a shared PendingKeyEvent, and DispatchRunnable's kinds 0, 2, 3
 * and 7 on the object each kind takes. Passing an object of the wrong type for a kind throws
 * ClassCastException, as kind 3 with k_2 shows.
 */
package app

import android.view.KeyEvent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.babel.BabelMethodHandler
import app.keyboard.PendingKeyEvent
import app.service.DispatchRunnable
import app.startup.StartupTask
import io.flutter.embedding.android.KeyboardManager
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.k_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    /**
     * One PendingKeyEvent owed answers.size responses is answered through a fresh handler each
     * time, so the count lives in the shared object, and no redispatch may happen before the last
     * answer.
     */
    private fun redispatched(vararg answers: Boolean): List<KeyEvent> {
        val events = ArrayList<KeyEvent>()
        val pending = PendingKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), KeyboardManager { events.add(it) }, answers.size)
        for ((i, handled) in answers.withIndex()) {
            BabelMethodHandler().apply { pendingKeyEvent = pending }.onKeyEventHandled(handled)
            if (i < answers.size - 1) assertTrue(events.isEmpty())
        }
        return events
    }

    @Test
    fun keyEventIsRedispatchedOnlyWhenTheLastResponseLeavesItUnhandled() {
        // Two unhandled answers redispatch once; a true answer, first or last, suppresses it.
        assertEquals(KeyEvent.KEYCODE_A, redispatched(false, false).single().keyCode)
        assertTrue(redispatched(false, true).isEmpty())
        assertTrue(redispatched(true, false).isEmpty())
        val handler = BabelMethodHandler()
        handler.pendingKeyEvent = PendingKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), KeyboardManager {}, 2)
        handler.onKeyEventHandled(false)
        // The same handler answering twice throws IllegalStateException, unlike the fresh handlers
        // sharing one event above.
        assertThrows(IllegalStateException::class.java) { handler.onKeyEventHandled(false) }
    }

    @Test
    fun dispatchKindsZeroThreeAndOther() {
        var notImplemented = false
        // Kind 0 on a MethodChannel.Result answers notImplemented.
        DispatchRunnable(0, object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() { notImplemented = true }
        }).run()
        assertTrue(notImplemented)
        val task = StartupTask(FlutterLoader())
        // Kind 3 on a StartupTask leaves fontManagerPrefetched set on its loader's flutterJNI.
        DispatchRunnable(3, task).run()
        assertTrue(task.loader.flutterJNI.fontManagerPrefetched)
        val platform = k_2()
        DispatchRunnable(7, platform).run()
        assertEquals(false, platform.flag)
        assertThrows(ClassCastException::class.java) { DispatchRunnable(3, platform).run() }
    }

    /**
     * Sets the owner's started and resumed counters, runs kind 2 on it and returns it for
     * inspection.
     */
    private fun lifecycle(started: Int, resumed: Int) =
        ProcessLifecycleOwner().apply { startedCounter = started; resumedCounter = resumed }.also { DispatchRunnable(2, it).run() }

    @Test
    fun dispatchKindTwoSendsPauseThenStopByTheCounters() {
        val idle = lifecycle(0, 0)
        // With both counters at 0, ON_PAUSE then ON_STOP are sent in that order and both sent
        // flags are set.
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), idle.registry.events)
        assertTrue(idle.pauseSent && idle.stopSent)
        // One started and none resumed sends only ON_PAUSE.
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE), lifecycle(1, 0).registry.events)
        val resumed = lifecycle(0, 1)
        // One resumed sends nothing.
        assertTrue(resumed.registry.events.isEmpty() && !resumed.stopSent)
    }
}
