// Stand-in for the host engine: the start. It does the host's part of loading the village and no
// more: makes the view, attaches the village landscape, carries out its arguments in order and
// ticks the view's clock between them; what is seen and heard is printed by host.Trace.
package host

import app.character.ActorController
import app.character.BaseScene
import app.core.AppContext
import app.event.EventBus
import app.landscape.VillageActor
import app.landscape.VillageLandscape
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.script.Script
import view.LandscapeView

/**
 * Arguments, each `word=value`, carried out in order:
 * `shot=<id>`, `track=<id>`, `scene=<class>[:<arg>...]`,
 * `event=<name>[@<actor>][:<value>][:persistent]`,
 * `tap=train`, `wind=<m/s>`, `season=<id>`, `frozen=<true|false>`, `seed=<n>`, `wait=<seconds>`.
 */
fun main(args: Array<String>) {
    val words = args.flatMap { it.split(' ') }.filter { it.isNotBlank() }
    // A seed= given first is the setting the village loads with (the Mustang's body, say).
    val seeded = words.firstOrNull()?.startsWith("seed=") == true
    if (seeded) AppContext.seed = words[0].substringAfter('=').toLong()
    val host = VillageHost()
    host.load()
    for (arg in words.drop(if (seeded) 1 else 0)) {
        host.run(arg)
    }
}

class VillageHost {
    val view = LandscapeView()
    lateinit var landscape: VillageLandscape
        private set

    fun load() {
        AppContext.landscapeView = view
        landscape = VillageLandscape(view)
        view.landscape = landscape
        step()
    }

    /** One argument, then one step of the clock. */
    fun run(arg: String) {
        val key = arg.substringBefore('=')
        val value = arg.substringAfter('=', "")
        when (key) {
            "shot" -> landscape.shots.playShot(value)
            "track" -> landscape.shots.setupTrack(value)
            "scene" -> startScene(value)
            "event" -> dispatchEvent(value)
            "tap" -> tap(value)
            "wind" -> view.context.model.windSpeed = value.toFloat()
            "season" -> view.context.model.season.id = value
            "frozen" -> landscape.setFrozen(value.toBoolean())
            "seed" -> AppContext.seed = value.toLong()
            "wait" -> {
                view.advance(value.toDouble())
                return
            }
            else -> throw IllegalArgumentException("unknown argument: $arg")
        }
        step()
    }

    private fun step() {
        view.context.ticker.step()
    }

    /**
     * `event=<name>[@<actor>][:<value>][:persistent]`: the sender is the script the named actor
     * runs now (its innermost running VillageActor), or none.
     */
    private fun dispatchEvent(value: String) {
        val parts = value.split(':')
        val persistent = parts.contains("persistent")
        val number = parts.drop(1).firstOrNull { it.toIntOrNull() != null }?.toInt() ?: 0
        val name = parts[0].substringBefore('@')
        val senderName = parts[0].substringAfter('@', "")
        val sender = if (senderName.isEmpty()) null else runningActorScript(senderName)
        landscape.lifePart.events.dispatch(EventBus.GameEvent(name, sender, number, persistent))
    }

    private fun runningActorScript(actorName: String): VillageActor? {
        val actor = landscape.lifePart.container.children.firstOrNull { it.name == actorName } as? Actor
            ?: throw IllegalArgumentException("no actor $actorName")
        var script: Script? = actor.script
        var found: VillageActor? = null
        while (script != null) {
            if (script is VillageActor) found = script
            script = (script as? ActorScript)?.runningScript
        }
        return found
    }

    private fun tap(value: String) {
        when (value) {
            "train" -> landscape.tapTrain()
            else -> throw IllegalArgumentException("nothing to tap: $value")
        }
    }

    /**
     * Starts a scene by its class name through the human's ActorController, with the constructor
     * the scene declares: the controller, the actor, the controller's mood, and the scene's own
     * Int, Boolean and String parameters in their order from the values after the colons (0,
     * false and "" when not given), e.g. `scene=GrandpaBench:3:0` (type 3, flags 0). Grandma's
     * scenes (package grandma, or a name that starts with "Grandma") run on grandma, all others on
     * grandpa.
     */
    private fun startScene(value: String) {
        val name = value.substringBefore(':')
        val sceneArgs = value.split(':').drop(1)
        // The dog's scripts (package actor.bench) run on the dog.
        if (DogStart.start(landscape.lifePart, name, sceneArgs)) return
        // The cat's behaviours (package app.cat.behavior) run on the cat.
        if (CatStart.start(landscape.lifePart, name)) return
        val cls = findSceneClass(name)
        val life = landscape.lifePart
        val actor = if (cls.name.startsWith("grandma.") || cls.simpleName.startsWith("Grandma")) {
            life.grandmaActor
        } else {
            life.grandpaActor
        }
        actor.whenReady { ready ->
            val a = checkNotNull(ready)
            val controller = (a.script as? ActorController) ?: ActorController(a).also { a.runScript(it) }
            controller.runScene(newScene(cls, controller, a, sceneArgs) as BaseScene)
        }
    }

    private fun findSceneClass(name: String): Class<*> {
        val candidates = if (name.contains('.')) listOf(name)
        else listOf("app.character.$name", "grandma.$name", "app.village.script.$name", "lh.$name")
        for (c in candidates) {
            try {
                return Class.forName(c)
            } catch (_: ClassNotFoundException) {
            }
        }
        throw IllegalArgumentException("no scene class $name")
    }

    private fun newScene(cls: Class<*>, controller: ActorController, actor: Actor, sceneArgs: List<String>): Any {
        val mood: Any? = controller.mood
        for (ctor in cls.declaredConstructors.sortedByDescending { it.parameterCount }) {
            val types = ctor.parameterTypes
            if (types.any { it.name == "kotlin.jvm.internal.DefaultConstructorMarker" }) continue
            val params = arrayOfNulls<Any>(types.size)
            val values = sceneArgs.iterator()
            var ok = true
            for ((i, t) in types.withIndex()) {
                params[i] = when {
                    t.isInstance(controller) -> controller
                    t.isInstance(actor) -> actor
                    mood != null && t.isInstance(mood) -> mood
                    t == Int::class.javaPrimitiveType -> if (values.hasNext()) values.next().toInt() else 0
                    t == Boolean::class.javaPrimitiveType -> values.hasNext() && values.next().toBoolean()
                    t == String::class.java -> if (values.hasNext()) values.next() else ""
                    else -> {
                        ok = false
                        null
                    }
                }
            }
            if (!ok) continue
            ctor.isAccessible = true
            return ctor.newInstance(*params)
        }
        throw IllegalArgumentException("no constructor of ${cls.name} takes (controller, actor, mood, values)")
    }
}
