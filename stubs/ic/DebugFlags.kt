// Stand-in for the host engine: its debug switches.
package ic

object DebugFlags {
    // Set while a still shot is being set up.
    @JvmStatic
    var isShotMode: Boolean = false
}
