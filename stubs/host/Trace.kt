// Stand-in for the host engine: the trace printer (what a viewer would see or hear, one line each).
package host

import view.Ticker

/**
 * Prints `t=<seconds> <actor> <what>`; the time is the view's ticker. The program's own
 * p/severe lines print only when [log] is on (`-Dvillage.log=true`).
 */
object Trace {
    @JvmStatic
    var log: Boolean = System.getProperty("village.log") == "true"

    @JvmStatic
    fun seconds(): Double = Ticker.main?.seconds ?: 0.0

    @JvmStatic
    fun line(actor: String?, what: String) {
        println("t=%.2f %s %s".format(java.util.Locale.ROOT, seconds(), actor ?: "-", what))
    }

    /** An error of the host itself (a missing skeleton file, say): always shown, on stderr. */
    @JvmStatic
    fun hostError(msg: String) {
        System.err.println("t=%.2f host %s".format(java.util.Locale.ROOT, seconds(), msg))
    }

    @JvmStatic
    fun program(kind: String, msg: String) {
        if (log) line(kind, msg)
    }
}
