// Stand-in for the host engine: the start's part for the dog. The rest of the app starts the
// dog's scripts through the dog's SpineScheduler; here the start's `scene=` argument does it.
package host

import actor.bench.ActionSequenceBehavior
import actor.bench.BenchEntrance
import actor.bench.SpineScheduler
import app.landscape.LifePart
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.script.Script

/**
 * `scene=<dog script>[:<value>]` for the scripts of package actor.bench, on the dog:
 * `SpineScheduler` runs the dog's loop (a delay, then a random bench entrance, again and again);
 * `BenchEntrance:<start type>` plays that entrance through it (`playScriptAt`; -1 lets the bench
 * and music events choose); `ActionSequenceBehavior` is its default sequence; any other dog
 * behaviour is started by it with the dog and the value (a number, a delay in ms, or a
 * HumanType name). The dog gets a SpineScheduler as its script when it has none.
 */
object DogStart {

    /** Starts the dog script [name]; false when [name] is not one. */
    fun start(life: LifePart, name: String, args: List<String>): Boolean {
        val cls = try {
            Class.forName(if (name.contains('.')) name else "actor.bench.$name")
        } catch (_: ClassNotFoundException) {
            return false
        }
        if (!cls.name.startsWith("actor.bench.")) return false
        life.dogActor.whenReady { ready ->
            val dog = checkNotNull(ready)
            val scheduler = (dog.script as? SpineScheduler) ?: SpineScheduler(dog).also { dog.runScript(it) }
            when (cls) {
                SpineScheduler::class.java -> Unit
                BenchEntrance::class.java -> scheduler.playScriptAt(args.firstOrNull()?.toInt() ?: -1)
                ActionSequenceBehavior::class.java -> scheduler.playDefaultSequence()
                else -> scheduler.startBehavior(newBehavior(cls, dog, args))
            }
        }
        return true
    }

    private fun newBehavior(cls: Class<*>, dog: Actor, args: List<String>): Script {
        val ctor = cls.declaredConstructors.maxBy { it.parameterCount }
        val values = args.iterator()
        val params = ctor.parameterTypes.map { t ->
            when {
                t.isInstance(dog) -> dog
                t == Int::class.javaPrimitiveType -> if (values.hasNext()) values.next().toInt() else 0
                t == Long::class.javaPrimitiveType -> if (values.hasNext()) values.next().toLong() else 0L
                t.isEnum -> (if (values.hasNext()) values.next() else "").let { v -> t.enumConstants.first { (it as Enum<*>).name == v } }
                else -> throw IllegalArgumentException("no value for a ${t.simpleName} of ${cls.simpleName}")
            }
        }
        return ctor.newInstance(*params.toTypedArray()) as Script
    }
}
