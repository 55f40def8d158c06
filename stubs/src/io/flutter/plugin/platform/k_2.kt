// Stand-in for a platform-plugin class of the Flutter embedding, known only by the name that
// DispatchRunnable calls: f(flag) records the flag it was given.
package io.flutter.plugin.platform

/**
 * flag stays null until f is first called.
 */
class k_2 {
    var flag: Boolean? = null

    fun f(flag: Boolean) {
        this.flag = flag
    }
}
