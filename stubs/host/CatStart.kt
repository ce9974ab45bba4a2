// Stand-in for the host engine: the start's part for the cat. The rest of the app starts the
// cat's behaviours through the cat's IdleActor; here the start's `scene=` argument does it.
package host

import app.cat.behavior.IdleActor
import app.landscape.LifePart
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.script.Script

/**
 * `scene=<cat behaviour>` for the behaviours of package app.cat.behavior, on the cat:
 * `ProxyMotionBehavior` through IdleActor.scheduleRandomPose, any other through
 * IdleActor.runBehavior. The cat gets an IdleActor as its script when it has none.
 */
object CatStart {

    /** Starts the cat behaviour [name]; false when [name] is not one. */
    fun start(life: LifePart, name: String): Boolean {
        val cls = try {
            Class.forName("app.cat.behavior.$name")
        } catch (_: ClassNotFoundException) {
            return false
        }
        life.catActor.whenReady { ready ->
            val cat = checkNotNull(ready)
            val idle = (cat.script as? IdleActor) ?: IdleActor(cat).also { cat.runScript(it) }
            if (name == "ProxyMotionBehavior") {
                idle.scheduleRandomPose()
            } else {
                val ctor = cls.getDeclaredConstructor(Actor::class.java)
                idle.runBehavior(ctor.newInstance(cat) as Script)
            }
        }
        return true
    }
}
