import app.core.AppContext
import app.landscape.LifePart
import app.landscape.VillageLandscape
import host.VillageHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * The village as the start loads it (host.VillageHost: the stand-in view, VillageLandscape and its
 * LifePart), with a fixed seed; the start's arguments run through the start itself, and the trace
 * lines they print are kept in [trace].
 */
class Village(seed: Long = 1L) {
    val host = VillageHost()
    val trace = ArrayList<String>()

    init {
        AppContext.seed = seed
        capture { host.load() }
    }

    val landscape: VillageLandscape get() = host.landscape
    val life: LifePart get() = landscape.lifePart

    /** Runs the start's arguments in order (`track=summer`, `wait=2`, ...). */
    fun run(vararg args: String): Village = apply { capture { args.forEach { host.run(it) } } }

    /** Advances the view's ticker in its fixed steps. */
    fun wait(seconds: Double): Village = run("wait=$seconds")

    /** The trace lines after [from] (seconds) that contain [text]. */
    fun lines(text: String, from: Double = 0.0): List<String> =
        trace.filter { it.contains(text) && time(it) >= from }

    private fun capture(block: () -> Unit) {
        val out = System.out
        val buf = ByteArrayOutputStream()
        System.setOut(PrintStream(buf, true))
        try {
            block()
        } finally {
            System.setOut(out)
            trace += buf.toString().lines().filter { it.isNotBlank() }
        }
    }

    companion object {
        fun time(line: String): Double = line.substringAfter("t=").substringBefore(' ').toDouble()
    }
}
