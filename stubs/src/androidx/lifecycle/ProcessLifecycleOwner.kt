// Stand-in for lifecycle-process's ProcessLifecycleOwner, which DispatchRunnable kind 2 drives with
// its counters and flags open (the served class keeps them private): startedCounter and
// resumedCounter count started and resumed activities, pauseSent and stopSent say the delayed
// events went out, and registry receives the events.
package androidx.lifecycle

/**
 * Registry only records events, unlike the library's LifecycleRegistry, which also moves its state
 * and notifies observers.
 */
class ProcessLifecycleOwner {
    var startedCounter = 0
    var resumedCounter = 0
    var pauseSent = false
    var stopSent = false
    val registry = Registry()

    class Registry {
        val events = ArrayList<Lifecycle.Event>()

        fun handleLifecycleEvent(event: Lifecycle.Event) {
            events.add(event)
        }
    }
}
