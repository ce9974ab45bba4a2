/*
 * Stages still "shots" and moving "tracks" of the village characters, chosen by string id through
 * playShot and setupTrack. Each character is set up inside its own whenReady callback, using the
 * actor handed to it. Shot poses place an actor at an offset from a numbered waypoint node and set
 * its facing. They then start a spine animation without looping, stop it and hold a fixed track
 * time, often with a colour tint. Track methods attach a controller to the actor with runScript,
 * then start a scene or behavior on that controller.
 */
package app.landscape

import app.cat.behavior.IdleActor
import app.cat.behavior.WinterBehavior
import app.cat.behavior.YawnBehavior
import g7.Waypoints
import app.render.LightingUtils
import ic.DebugFlags
import ih.FarGrazeScript
import ih.ScriptSequence
import actor.bench.DiggingBehavior
import actor.bench.RunInBehavior
import actor.bench.SeatDefaultBehavior
import actor.bench.SpineScheduler
import lh.IdleScript
import lh.MilkScene
import app.character.ActorController
import app.character.FishingScene
import app.character.GrandpaSki
import app.character.GrandpaWorkoutScene
import app.character.JumpScene
import oh.SlotNames
import ph.FarWalkBehavior
import ph.FarWalkScript
import rs.lib.mp.geom.Point2D
import rs.core.task.LoadTask
import app.math.ColorUtils
import rs.lib.mp.gl.actor.Actor

class VillageShots(private val life: LifePart) {
    /**
     * Unchecked cast: this throws ClassCastException when the life part's landscape is another
     * type.
     */
    fun getVillageLandscape(): VillageLandscape {
        return life.landscape as VillageLandscape
    }

    fun getWorldMap(): Waypoints {
        return life.waypoints
    }

    private fun setupNewYearShot() {
        // Turns on the global shot mode. Only the New Year shot sets this flag.
        DebugFlags.isShotMode = true
        val spine = checkNotNull(life.snowmanSpine)
        if (spine.parent == null) {
            life.snowmanActor.addChild(life.snowmanSpine)
        }
        val context = getVillageLandscape().context
        context.model.light.setLevel(0.25)
        context.tint.setColor(0x6c798a)

        val bgLayer = (getVillageLandscape().view.backgroundLayer)
        // The anchor sits at 68% of the layer width and 100 scaled units above its bottom. A 1000
        // by 600 layer at pixelScale 2 gets anchor (680, 400).
        bgLayer.anchor = Point2D(bgLayer.width * 0.68f, bgLayer.height - 100 * getVillageLandscape().view.pixelScale)
        bgLayer.size = 60f
        bgLayer.applyLayout()
        bgLayer.invalidate()

        life.treeActor.setVisible(false)

        spine.setPlaying(false)


        val snowman = checkNotNull(spine.parent as Actor?)
        snowman.setDirection(2)
        snowman.setX(snowman.getX() + 40)
        snowman.setY(snowman.getY() + 0)
        snowman.setActive(false)


        val spineColorTransform = spine.requestColorTransform()
        ColorUtils.tint(spineColorTransform, 0x8085a3, 1f)
        spine.setColorTransform(spineColorTransform)

        val sunLayer = (getVillageLandscape().sunLayer)
        sunLayer.setMinY(550f)
        sunLayer.setMaxY(690f)


        val herbRegistry = getVillageLandscape().herbRegistry
        // Every herb column is fixed and hidden first, then only entries 0, 2 and 3 are shown
        // again. The registry must hold at least four entries, and a null entry fails the !!
        // checks.
        for (lm in herbRegistry.entries) {
            val column = lm!!.column
            column.isFixed = true
            column.setVisible(false)
        }
        herbRegistry.entries[0]!!.column.setVisible(true)
        herbRegistry.entries[2]!!.column.setVisible(true)
        herbRegistry.entries[3]!!.column.setVisible(true)

        val worldCircle = getVillageLandscape().worldCircle
        worldCircle.setRadius(80f)

        // Node 0 anchors the winter group. With home at (500, 300), grandpa stands at (420, 350),
        // grandma at (500, 350) and the cat at (360, 350).
        val home = getWorldMap().getNode(0)
        val point = Point2D(home.position)
        point.coords[0] = point.coords[0] + 0
        point.coords[1] = point.coords[1] + 50
        // Each callback's !! throws if it is handed a null actor.
        life.grandpaActor.whenReady { actor ->
            applyWinterTwoPose(point, 0xb0b0b0, actor!!)
        }
        life.grandmaActor.whenReady { actor ->
            applyWinterPose(point, 0xb0b0b0, actor!!)
        }
        life.dogActor.whenReady { actor ->
            applyHowlingPose(0xa9a48f, actor!!)
        }
        life.catActor.whenReady { actor ->
            applyLickPose(0xa9a48f, actor!!)
        }

    }

    private fun applyWinterTwoPose(f: Point2D, i: Int, actor: Actor) {
        val spine = actor.spine
        // Overwrites the colour transform of every slot listed by SlotNames.all() with four 1s and
        // four 0s, replacing any per-slot values set earlier.
        for (slotName in SlotNames.all()) {
            spine.setSlotColorTransform(slotName, floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        }

        actor.spine.skeleton.setSkin("winter2")
        // setToSetupPose resets bones and slots to setup values after the skin change. The grandma
        // pose skips both the slot reset and this step.
        spine.skeleton.setToSetupPose()
        actor.worldX = f.coords[0] - 80
        actor.worldZ = f.coords[1]
        actor.setVisible(true)
        actor.setDirection(2)
        // The hold time is 124/30, about 4.13. The grandma pose uses the same animation and time.
        spine.setAnimation(0, "patty_cake/confused", false).stop().setTrackTime(124 / 30f)

        val spineColorTransform = spine.requestColorTransform()
        ColorUtils.tint(spineColorTransform, i, 1f)
        spine.setColorTransform(spineColorTransform)
    }

    private fun applyWinterPose(f: Point2D, i: Int, actor: Actor) {
        actor.spine.skeleton.setSkin("winter")
        actor.worldX = f.coords[0]
        actor.worldZ = f.coords[1]
        actor.setVisible(true)
        actor.setDirection(1)
        val spine = actor.spine
        spine.setAnimation(0, "patty_cake/confused", false).stop().setTrackTime(124 / 30f)
        val spineColorTransform = spine.requestColorTransform()
        ColorUtils.tint(spineColorTransform, i, 1f)
        spine.setColorTransform(spineColorTransform)
    }

    private fun applyHowlingPose(i: Int, actor: Actor) {
        // Offset -90 on x and -540 on z from node 13: a node at (500, 900) puts the dog at (410,
        // 360).
        val f = getWorldMap().getNode(13).position
        actor.worldX = f.coords[0] - 90
        actor.worldZ = f.coords[1] - 540
        actor.setVisible(true)
        actor.setDirection(1)
        val spine = actor.spine
        spine.setAnimation(0, "idle/howls", false).stop().setTrackTime(56 / 30f)
        val spineColorTransform = spine.requestColorTransform()
        ColorUtils.tint(spineColorTransform, i, 1f)
        spine.setColorTransform(spineColorTransform)
    }

    private fun applyLickPose(i: Int, actor: Actor) {
        val f = getWorldMap().getNode(0).position
        actor.worldX = f.coords[0] - 140
        actor.worldZ = f.coords[1] + 50
        actor.setVisible(true)
        actor.setDirection(2)

        val spine = actor.spine
        // Holds track time 0, the very start of the lick animation.
        spine.setAnimation(0, "sit/sit_lick_front_start", false).stop()
            .setTrackTime(0 / 30f)
        val spineColorTransform = spine.requestColorTransform()
        ColorUtils.tint(spineColorTransform, i, 1f)
        spine.setColorTransform(spineColorTransform)
    }

    private fun setupSummerShot() {
        life.grandpaActor.whenReady { actor ->
            applyBenchSleepPose(actor!!)
        }
        life.grandmaActor.whenReady { actor ->
            applyBenchIdlePose(actor!!)
        }
        life.dogActor.whenReady { actor ->
            applyLyingPose(actor!!)
        }
        life.catActor.whenReady { actor ->
            applyTreePose(actor!!)
        }
        life.cowActor.whenReady { actor ->
            applyGrazingPose(actor!!)
        }

    }

    private fun applyBenchSleepPose(actor: Actor) {
        val f = getWorldMap().getNode(34).position
        // Both grandparents use node 34 with the same z offset of 65. Only the bench controller's
        // per-actor seat offset separates them on x.
        actor.worldX = f.coords[0] + life.benchController.getSeatOffset(actor)
        actor.worldZ = f.coords[1] + 65
        actor.setVisible(true)
        actor.setDirection(1)
        // The hold time is 60/30 = 2.
        actor.spine.setAnimation(0, "bench/bench_sleep_start", false)
            .stop().setTrackTime(60 / 30f)
    }

    private fun applyBenchIdlePose(actor: Actor) {
        val f = getWorldMap().getNode(34).position
        actor.worldX = f.coords[0] + life.benchController.getSeatOffset(actor)
        actor.worldZ = f.coords[1] + 65
        actor.setVisible(true)
        actor.setDirection(1)
        actor.spine.setAnimation(0, "bench/idle", false)
            .stop().setTrackTime(0 / 30f)
    }

    private fun applyLyingPose(actor: Actor) {
        val f = getWorldMap().getNode(5).position
        actor.worldX = f.coords[0] + 180
        actor.worldZ = f.coords[1] + 0
        actor.setVisible(true)
        actor.setDirection(1)
        actor.spine.setAnimation(0, "idle/lie_default", false)
            .stop().setTrackTime(0 / 30f)
    }


    private fun applyTreePose(actor: Actor) {
        val f = getWorldMap().getNode(8).position
        // The cat sits exactly on node 8, with no offset.
        actor.setWorldPositionXZ(f)
        actor.setVisible(true)
        val spine = actor.spine
        actor.setDirection(2)
        spine.setAnimation(0, "idle/tree_idle", false).stop().setTrackTime(0 / 30f)

    }

    private fun applyGrazingPose(actor: Actor) {
        val f = getWorldMap().getNode(42).position
        actor.worldX = f.coords[0] + 150
        actor.worldZ = f.coords[1] + 0
        actor.setVisible(true)
        actor.setDirection(1)
        val spine = actor.spine
        // Instead of a fixed tint, the cow's colour comes from the view lighting at its distance
        // for "ground". applyColorTransform then pushes it to the spine.
        val spineColorTransform = spine.requestColorTransform()
        LightingUtils.applyLight(getVillageLandscape().view.lighting, spineColorTransform, actor.distanceMeters, "ground")
        spine.applyColorTransform()

        spine.setAnimation(0, "pasture/default_head_pinching_grass", false).stop().setTrackTime(0 / 30f)
    }

    /**
     * Grandpa, grandma, dog and cow get scripts here. The cat gets none.
     */
    private fun setupSummerTrack() {
        life.grandpaActor.whenReady { actor ->
            runFlowerScript(actor!!)
        }
        life.grandmaActor.whenReady { actor ->
            runIdleScript(actor!!)
        }
        life.dogActor.whenReady { actor ->
            runLyingScript(actor!!)
        }
        life.cowActor.whenReady { actor ->
            runFarGrazeScript(actor!!)
        }
    }

    /**
     * Grandma has no direct entry here. runMilkingScript starts her milk scene once the cow and
     * then she are ready.
     */
    private fun setupAutumnTrack() {
        life.grandpaActor.whenReady { actor ->
            runAutumnScript(actor!!)
        }
        life.cowActor.whenReady { actor ->
            runMilkingScript(actor!!)
        }
        life.catActor.whenReady { actor ->
            runEhScript(actor!!)
        }
        life.dogActor.whenReady { actor ->
            runPlayerScript(actor!!)
        }
    }

    private fun setupWinterTrack() {
        life.grandpaActor.whenReady { actor ->
            runThroughScript(actor!!)
        }
        life.grandmaActor.whenReady { actor ->
            runStandScript(actor!!)
        }
        life.dogActor.whenReady { actor ->
            runWaitScript(actor!!)
        }
        life.catActor.whenReady { actor ->
            runWinterCatScript(actor!!)
        }
        life.horseActor.whenReady { actor ->
            runFarWalkScript(actor!!)
        }
    }

    private fun runFlowerScript(actor: Actor) {
        val s = ActorController(actor)
        s.setOutfit("naked_flowers")
        // The controller is attached with runScript before any scene runs on it. Every track
        // method here attaches first and starts second.
        actor.runScript(s)

        val fish = FishingScene(s,  life.grandpaActor,  1)
        fish.setFishKind("goldenFish")
        s.runScene(fish)
    }

    private fun runMilkingScript(cowActor: Actor) {
        // Nothing is added to the cow's ScriptSequence. The real action of this pair is grandma's
        // instant milk scene.
        cowActor.runScript(ScriptSequence(cowActor))
        life.grandmaActor.whenReady { actor ->
            runInstantMilkScript(actor!!)
        }
    }

    private fun runInstantMilkScript(actor: Actor) {
        val script = ActorController(actor)
        actor.runScript(script)
        // n3.y_2.d(3) is passed as the third argument. runStandScript passes the same value to
        // startIdle.
        val milk = MilkScene(script, life.grandmaActor, n3.y_2.d(3))
        milk.setVariant("instant_milk")
        script.runScene(milk)
    }

    private fun runPlayerScript(actor: Actor) {
        val spine = SpineScheduler( actor)
        actor.runScript(spine)
        val dig = DiggingBehavior( life.dogActor)
        spine.startBehavior(dig)
    }

    private fun runIdleScript(actor: Actor) {
        val pts = ActorController(actor)
        actor.runScript(pts)
        val idle = IdleScript(pts,  this.life.grandmaActor, 0, 1)
        pts.runScene(idle)
    }

    private fun runLyingScript(actor: Actor) {
        val spine = SpineScheduler(actor)
        actor.runScript(spine)
        // Before the behavior starts, the dog moves to node 18 offset by -180 on x and -10 on z,
        // overriding its earlier position.
        val f = this.life.waypoints.getNode(18).position
        actor.worldX = f.coords[0] - 180
        actor.worldZ = f.coords[1] - 10
        actor.setVisible(true)
        actor.setDirection(2)
        spine.startBehavior(SeatDefaultBehavior( life.dogActor))
    }

    private fun runFarGrazeScript(actor: Actor) {
        val script = ScriptSequence(actor)
        actor.runScript(script)
        // The graze script receives life.cowActor, while the sequence runs on the callback's
        // actor.
        val pasture = FarGrazeScript(life.cowActor, 0)
        pasture.setMode("far_graze")
        script.add(pasture)
    }

    private fun runWaitScript(actor: Actor) {
        val spine = SpineScheduler( actor)
        actor.runScript(spine)
        // The run-in behavior is given a delay argument of 0.
        val wait = RunInBehavior( life.dogActor, 0L)
        spine.startBehavior(wait)
    }

    private fun runStandScript(actor: Actor) {
        val pts = ActorController(actor)
        actor.runScript(pts)
        pts.startIdle(n3.y_2.d(3))
    }

    private fun runEhScript(actor: Actor) {
        val script = IdleActor(actor)
        actor.runScript(script)
        script.runBehavior(YawnBehavior(actor))
    }

    private fun runWinterCatScript(actor: Actor) {
        val script = IdleActor(actor)
        actor.runScript(script)
        script.runBehavior(WinterBehavior(actor))
    }

    private fun runThroughScript(actor: Actor) {
        val controller = ActorController(actor)
        actor.runScript(controller)
        val skiScene =  GrandpaSki(controller, actor, controller.mood, 1)
        skiScene.setRoute("run_through")
        // the jump starts when the timer ends
        val task = LoadTask(2700L)
        // The timer starts before the ski scene runs. After 2700 it runs a JumpScene on the same
        // controller.
        task.setOnFinishCallbackFun {
            addJumpScript(controller, actor, it)
        }
        task.start()

        controller.runScene(skiScene)
    }

    /**
     * The finish-callback argument it is not used.
     */
    private fun addJumpScript(controller: ActorController, actor: Actor, it: Any) {
        val jumpScene = JumpScene(controller, actor, controller.mood, 1)
        jumpScene.setAction("jump")
        controller.runScene(jumpScene)
    }

    private fun runFarWalkScript(actor: Actor) {
        val script = FarWalkScript(actor)
        actor.runScript(script)
        val walking = FarWalkBehavior( life.horseActor, actorIndex =  6)
        walking.setMode("far_walk")
        script.setBehavior(walking)
    }

    private fun runAutumnScript(actor: Actor) {
        val controller = ActorController(actor)
        actor.runScript(controller)
        val sport = controller.mood
        // The controller's mood is passed as the fourth argument, between two 1s.
        val gymExercise =  GrandpaWorkoutScene( controller,  life.grandpaActor, 1, sport, 1)
        gymExercise.setProgram("autumn")
        controller.runScene(gymExercise)
    }

    fun playShot(shotId: String) {
        // Unknown shot ids change nothing.
        when (shotId) {
            "village_summer" -> {
                setupSummerShot()
            }

            "village_new_year" -> {
                setupNewYearShot()
            }
        }
    }

    fun setupTrack(trackId: String) {
        // Unknown track ids start no scripts but still reach the sky settings below.
        when (trackId) {
            "winter" -> {
                setupWinterTrack()
            }

            "summer" -> {
                setupSummerTrack()
            }

            "autumn" -> {
                setupAutumnTrack()
            }
        }
        val settings = this.getVillageLandscape().stage.sky.effectSettings
        // The effect is enabled only for "autumn". Intensity 0.16, distance 250 and speed 0.5 are
        // written for every track id, including unknown ones.
        settings.setEnabled(trackId == "autumn")
        settings.setIntensity(0.16f)
        settings.setDistance(250f)
        settings.setSpeed(0.5f)
    }

}
