// Stand-in for the process lifecycle owner that DispatchRunnable kind 2 drives, under the names it
// uses: a counts started and b resumed activities, c says pause was sent, d says stop was sent, and
// f is the registry that receives the events.
package androidx.lifecycle

typealias f_2 = Lifecycle.Event

class r_2 {
    var a = 0
    var b = 0
    var c = false
    var d = false
    val f = Registry()

    class Registry {
        val events = ArrayList<f_2>()

        fun c(event: f_2) {
            events.add(event)
        }
    }
}
