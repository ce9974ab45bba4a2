import app.core.AppContext
import app.landscape.LifePart
import app.landscape.VillageLandscape
import host.VillageHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * The village as the start loads it (host.VillageHost: the stand-in view, VillageLandscape and its
 * LifePart), with a fixed seed. The start's own arguments run it; what it prints from then on (the
 * trace) is kept in [trace] instead of printed.
 */
class Village(seed: Long = 1L) {
    val host = VillageHost()
    private val out = ByteArrayOutputStream()
    private val kept = ArrayList<String>()

    init {
        // This redirects the JVM-wide stdout. Once a later Village is made, whatever prints goes
        // to that one's buffer, not this one's.
        System.setOut(PrintStream(out, true))
        // The seed is set before load, so everything load draws comes from it.
        AppContext.seed = seed
        host.load()
    }

    val landscape: VillageLandscape get() = host.landscape
    val life: LifePart get() = landscape.lifePart

    /** The trace lines so far. */
    val trace: List<String>
        get() {
            // Draining the buffer into kept on each read keeps lines from being counted twice.
            if (out.size() > 0) {
                kept += out.toString().lines().filter { it.isNotBlank() }
                out.reset()
            }
            return kept
        }

    /** Runs the start's arguments in order (`track=summer`, `wait=2`, ...). */
    fun run(vararg args: String): Village = apply { args.forEach { host.run(it) } }

    /** Advances the view's ticker in its fixed steps. */
    fun wait(seconds: Double): Village = run("wait=$seconds")

    /** The trace lines from [from] seconds on that contain [text]. */
    fun lines(text: String, from: Double = 0.0): List<String> =
        trace.filter { it.contains(text) && time(it) >= from }

    companion object {
        /**
         * Every trace line must carry "t=<seconds> ". A line without a number there throws
         * NumberFormatException.
         */
        fun time(line: String): Double = line.substringAfter("t=").substringBefore(' ').toDouble()
    }
}
