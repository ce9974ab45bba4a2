import animal.flags.ScriptAnimal
import animal.task.AnimAction
import animal.task.GoTask
import animal.task.IdleTask
import animal.task.MoveAction
import animal.task.PaceTask
import animal.task.VisitTask
import animal.task.WaitAction
import animal.task.ZTransitionTask
import app.cat.behavior.CatChangePoseAction
import app.cat.behavior.IdleActor
import app.cat.behavior.Pose
import app.cat.behavior.ScriptCat
import app.landscape.VillageActor
import app.landscape.VillageActor.InertiaMode
import app.village.walk.WalkLevel.LevelType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.geom.Point2D
import rs.lib.mp.gl.actor.Actor

/** The rules the actors' jobs rest on: VillageActor's force, movement and tracks; the tasks; the walk levels. */
class ActorRulesTest {

    /** A VillageActor with no behaviour of its own, run on one of the village's actors. */
    private class Probe(actor: Actor) : VillageActor("probe", actor, 0u) {
        /**
         * Queues nothing itself, so only the test's commands run.
         */
        override fun onSetup() {}
    }

    /** A ScriptAnimal with no behaviour of its own (the base of the cat and the dog). */
    private class Walker(actor: Actor) : ScriptAnimal("walker", actor) {
        override fun onSetup() {}
    }

    /** A Probe running on grandpa, a Walker on the cat. */
    private fun Village.probe() = Probe(life.grandpaActor).also { life.grandpaActor.runScript(it) }

    private fun Village.walker() = Walker(life.catActor).also { life.catActor.runScript(it) }

    @Test
    fun `applyForce sets the velocity from the force and steps the actor at its step length`() {
        val v = Village().wait(0.1)
        val p = v.probe()
        val a = p.spineActor
        a.worldX = 0f; a.worldZ = 500f
        // A prior velocity, to show that applyForce replaces it.
        p.velocity.components()[0] = 300f
        // Force 100 over dampening 2 gives a velocity of 50.
        p.applyForce(Point2D(100f, 0f), 2f, 0.05f)
        // Without inertia the velocity is half the force, whatever it was before.
        assertEquals(50f, p.velocity.components()[0], 1e-4f)
        assertEquals(0f, p.velocity.components()[2], 1e-4f)
        // Sideways the actor covers stepLength x speed x dt world units, at any depth.
        assertEquals(p.getStepLength() * 50f * 0.05f, a.worldX, 0.01f)
        a.worldX = 0f; a.worldZ = 800f
        p.applyForce(Point2D(100f, 0f), 2f, 1f) // a long frame counts as 0.1 s
        assertEquals(p.getStepLength() * 50f * 0.1f, a.worldX, 0.01f)
        // Straight into the depth it moves at turnAngleMax (20) instead: a shorter step on screen.
        a.worldX = 0f; a.worldZ = 500f
        val before = p.toImageSpace(Point2D(0f, 500f))
        p.applyForce(Point2D(0f, 100f), 2f, 0.05f)
        val after = p.toImageSpace(Point2D(a.worldX, a.worldZ))
        assertEquals(0f, a.worldX, 1e-3f)
        assertTrue(a.worldZ > 500f)
        val sideways = p.getStepLength() * 50f * 0.05f * v.landscape.projector.scaleAt(500f)
        // On screen, the depth step relative to the sideways step is 20 / stepLength.
        assertEquals(20f / p.getStepLength(), (before.y - after.y) / sideways, 1e-3f)
        // With inertia the velocity settles where force = velocity x dampening x 0.9.
        p.setInertiaMode(InertiaMode.INERTIA)
        p.velocity.components()[0] = 0f
        repeat(600) { p.applyForce(Point2D(90f, 0f), 2f, 1 / 60f) }
        // 90 = 50 x 2 x 0.9; 600 frames at 60 fps is 10 s, long enough to settle.
        assertEquals(50f, p.velocity.components()[0], 0.01f)
        // A stronger force is held to the actor's top speed (50 by default), in its direction.
        p.setInertiaMode(InertiaMode.NO_INERTIA)
        // (300, 400) / 2 = (150, 200), length 250; held to 50, that is (30, 40).
        p.applyForce(Point2D(300f, 400f), 2f, 0.05f)
        assertEquals(30f, p.velocity.components()[0], 1e-4f)
        assertEquals(40f, p.velocity.components()[2], 1e-4f)
    }

    @Test
    fun `a move walks the actor to its node at half its clip's speed and ends there`() {
        val v = Village().wait(0.1)
        val p = v.probe()
        p.moveToNode(2) // the home door, 240 units left of the bench
        p.addMoveCmd(34, 0f, 0f)
        v.wait(4.0)
        assertEquals(MoveAction::class, p.stateClass)
        assertEquals("walk/0", p.trackAnims[0])
        // Direction 2 is right, towards the bench.
        assertEquals(2, p.direction)
        // Node 2 is at -300; after 4 s at 50 units/s the actor is at -100.
        assertEquals(-300f + 4f * 50f, p.spineActor.worldX, 3f) // walk clip 100 units/s, half of it
        v.wait(1.5)
        // The last 40 units to the bench at -60 take 0.8 s, so 1.5 s is enough.
        assertEquals(-60f, p.spineActor.worldX, MoveAction.REACH)
        assertTrue(p.isIdle)
    }

    @Test
    fun `mix durations between clips`() {
        val v = Village().wait(0.1)
        val p = v.probe()
        assertEquals(0f, p.playOnTrack(0, "idle")!!.mixDuration) // nothing on the track yet
        assertEquals(0.25f, p.playOnTrack(0, "walk/default")!!.mixDuration)
        assertEquals(0.25f, p.playOnTrack(0, "rotation/45")!!.mixDuration)
        assertEquals(0f, p.playOnTrack(0, "rotation/from_45")!!.mixDuration) // rotations chain at once
        assertEquals(0.6f, p.playOnTrack(0, "walk/0", mix = 0.6f)!!.mixDuration)
        // An animal cuts in after a turn clip or a level transition.
        val w = v.walker()
        w.playOnTrack(0, "walk/default")
        // Into a turn clip the usual 0.25 s mix applies; only leaving it cuts in.
        assertEquals(0.25f, w.playOnTrack(0, "walk/turn", loop = false)!!.mixDuration)
        assertEquals(0f, w.playOnTrack(0, "walk/default")!!.mixDuration)
        w.playOnTrack(0, "walk/transition/0_bench_to_0_tree", loop = false)
        assertEquals(0f, w.playOnTrack(0, "walk/default")!!.mixDuration)
    }

    @Test
    fun `a track's entry is reused for the same clip unless it must play afresh`() {
        val v = Village().wait(0.1)
        val p = v.probe()
        val walk = p.playOnTrack(0, "walk/default")
        assertSame(walk, p.playOnTrack(0, "walk/default"))
        // With queue = true an entry is always new.
        assertNotSame(walk, p.playOnTrack(0, "walk/default", queue = true))
        val start = p.playOnTrack(0, "walk/start", loop = false)!!
        assertSame(start, p.playOnTrack(0, "walk/start", loop = false)) // still playing
        v.wait(1.0)
        assertTrue(start.isComplete)
        val again = p.playOnTrack(0, "walk/start", loop = false)
        assertNotSame(start, again) // a finished one-shot plays again
        v.wait(1.0)
        assertSame(again, p.playOnTrack(0, "walk/start", loop = true)) // a loop request revives it
        assertTrue(again!!.loop)
        // An unknown clip returns null and leaves the track's name empty.
        assertEquals(null, p.playOnTrack(1, "no/such_clip"))
        assertEquals("", p.trackAnims[1])
    }

    @Test
    fun `GoTask expands into moves, a stop and idles ahead of the queued commands`() {
        val v = Village().wait(0.1)
        val w = v.walker()
        val a = w.spineActor
        a.worldX = 0f; a.worldZ = 420f
        // A 1000 ms delay is queued first, so each expansion must land ahead of it, and the task
        // must finish within start.
        fun expand(task: GoTask): List<Any> {
            w.commands.clear()
            w.addDelayCmd(1000)
            task.attach(w)
            task.start()
            assertTrue(task.isFinished)
            return w.commands.map { it::class }
        }
        w.direction = 2
        w.trackAnims[0] = "walk/default"
        val go = GoTask(Point2D(300f, 420f))
        // Already walking right towards the target: just the move, then the queued delay.
        assertEquals(listOf(MoveAction::class, WaitAction::class), expand(go))
        assertEquals(Point2D(300f, 420f).coords().toList(), (w.commands[0] as MoveAction).targetPos(w).coords().toList())
        assertEquals(listOf(MoveAction::class, IdleTask::class, WaitAction::class),
            expand(GoTask(Point2D(300f, 420f)).also { it.setWaitCycle(true) }))
        assertEquals(listOf(MoveAction::class, PaceTask::class, WaitAction::class),
            expand(GoTask(Point2D(300f, 420f)).also { it.setStop(true) }))
        // Turning round while running, to walk, first plays the run-to-walk clip.
        w.direction = 1
        w.trackAnims[0] = "run/0"
        assertEquals(listOf(AnimAction::class, MoveAction::class, WaitAction::class), expand(GoTask(Point2D(300f, 420f))))
        assertEquals("anim(run/run_walk)", w.commands[0].name)
        // Within 5 units it is there already.
        assertEquals(listOf(WaitAction::class), expand(GoTask(Point2D(4f, 420f))))
    }

    @Test
    fun `CatChangePoseAction steps the cat through each pose between, then records the pose`() {
        val v = Village().wait(0.1)
        val cat = v.life.catActor
        val controller = IdleActor(cat)
        cat.runScript(controller)
        val probe = object : ScriptCat(cat) {
            override fun onSetup() {}
        }
        controller.runBehavior(probe)
        // Returns the clips set on the cat's track 0 during the change, in order.
        fun change(from: Pose, to: Pose): List<String> {
            controller.pose = from
            val mark = v.trace.size
            probe.addCmd(CatChangePoseAction(to))
            v.wait(0.05)
            assertEquals(from, controller.pose) // not before the steps have played
            v.wait(4.0)
            assertEquals(to, controller.pose)
            return v.trace.drop(mark).filter { it.contains("cat track 0 set") }.map { it.substringAfter("set ") }
        }
        // From standing to lying on the back it passes through sitting and resting.
        assertEquals(listOf("sit/start", "lie/rest/sit_to_rest", "lie/back/rest_to_back"), change(Pose.STAND, Pose.LIE_BACK))
        assertEquals(listOf("lie/back/back_to_rest", "lie/rest/rest_to_sit", "sit/end"), change(Pose.LIE_BACK, Pose.STAND))
        assertEquals(listOf("lie/rest/sit_to_rest"), change(Pose.SIT, Pose.LIE_REST))
        // The same pose plays nothing.
        assertEquals(emptyList<String>(), change(Pose.SIT, Pose.SIT))
    }

    @Test
    fun `walk levels offer the spots ahead of an animal, by its facing`() {
        val v = Village().wait(0.1)
        val w = v.walker()
        val bench = v.life.villageMap.getLevel(LevelType.BENCH)
        fun reachable() = bench.collectReachable(w).mapValues { "${it.value} ${it.value.angle}" }
        w.spineActor.worldX = 0f
        w.direction = 1 // left: node 9 lies ahead, with both of its transitions
        assertEquals(mapOf(3 to "Spot(node 9) 0.0", 4 to "Spot(node 9) 90.0"), reachable())
        w.direction = 2 // right: nodes 9 and 2 lie behind
        assertEquals(emptyMap<Int, String>(), reachable())
        w.spineActor.worldX = -500f // right, from the far left: only node 2 leads on, up
        assertEquals(mapOf(3 to "Spot(node 2) 0.0"), reachable())
    }

    @Test
    fun `an animal enters a level from beyond the view's edge behind it`() {
        val v = Village().wait(0.1)
        val w = v.walker()
        for (type in listOf(LevelType.BENCH, LevelType.ROAD)) {
            for (direction in listOf(1, 2)) {
                w.commands.clear()
                // Start mid-view, so the placement must move the walker past an edge.
                w.spineActor.worldX = -240f; w.spineActor.worldZ = 500f // in the middle of the view
                w.direction = direction
                v.life.villageMap.getLevel(type).enterScene(w)
                val x = v.landscape.projector.screenX(w.spineActor.worldX, w.spineActor.worldZ)
                // Facing left, it enters from beyond the right edge; facing right, from beyond the
                // left.
                assertTrue(if (direction == 1) x > v.landscape.view.viewWidth else x < 0f, "$type $direction: $x")
                assertEquals(VisitTask::class, w.commands.last()::class)
            }
        }
    }

    @Test
    fun `a level transition moves the animal to the next level's depth and sets its level`() {
        val v = Village().wait(0.1)
        val w = v.walker()
        val map = v.life.villageMap
        w.spineActor.worldX = 0f; w.spineActor.worldZ = map.getLevel(LevelType.BENCH).distance
        w.level = LevelType.BENCH
        w.direction = 2
        // Transition 3 leads from the bench down to the backyard; transition 4 leads back up.
        map.getLevel(LevelType.BENCH).startTransition(w, 3)
        assertEquals(ZTransitionTask::class, w.commands[0]::class)
        v.wait(2.0)
        assertEquals(LevelType.BACKYARD, w.level)
        assertEquals("walk/transition/0_bench_to_0_backyard", w.trackAnims[0])
        assertEquals(map.getLevel(LevelType.BACKYARD).distance, w.spineActor.worldZ, 1f)
        assertEquals(1, w.direction) // the backyard way turns the animal round
        map.getLevel(LevelType.BACKYARD).startTransition(w, 4)
        v.wait(2.0)
        assertEquals(LevelType.BENCH, w.level)
        assertEquals(map.getLevel(LevelType.BENCH).distance, w.spineActor.worldZ, 1f)
        // The road has no level below it, the backyard none above.
        w.level = LevelType.ROAD
        assertThrows(IllegalStateException::class.java) { map.getLevel(LevelType.ROAD).startTransition(w, 4) }
        w.level = LevelType.BACKYARD
        assertThrows(IllegalStateException::class.java) { map.getLevel(LevelType.BACKYARD).startTransition(w, 3) }
    }
}
