/*
 * Runs a bench scene in which one actor walks to a seat, sits, and then naps, plays guitar or
 * balalaika, or reads, by queuing task commands. doStart queues the walk, the sit and an opening
 * clip for the chosen type, then subscribes to bus events. onSetup adds the next batch, or the
 * finish-and-leave sequence once it is raining or enough time has passed. onEvent and
 * onApproachStep reshape the queue on rain, tractors, barks and grandma's arrival. The inner tasks
 * share the raining, music and bookHeld fields, and each task picks its clip from the animations
 * array by index.
 */
package app.character

import rs.lib.mp.gl.actor.Actor
import actor.bench.InteractionBehavior
import app.event.EventBus.EventListener
import app.event.EventBus.GameEvent
import rs.lib.mp.geom.Point2D
import interaction.InteractionScript
import app.landscape.HumanType
import app.landscape.VillageActor.ActionTarget
import app.landscape.VillageActor.ClearAction
import app.landscape.VillageActor
import app.core.PlayerState
import app.mood.Mood
import rs.lib.mp.gl.actor.BaseActor
import sound.SoundEvent
import animal.task.AnimAction
import animal.task.AnimalTask
import animal.task.AnimateBehavior
import task.ExitAction
import animal.task.IdleAction
import animal.task.MoveAction
import animal.task.SetStateAction
import task.WalkAwayAction
import rs.lib.mp.transition.TransitionFactory

class GrandpaBench : BaseScene, EventListener<GameEvent> {

    /**
     * One of the four TYPE_ constants; it picks the opening clip, the onSetup batch, the setup
     * time and whether isIdleAndFree can return true.
     */
    private val type: Int
    private val mood: Mood

    /**
     * Set by the "rain" event and never cleared here, so after rain onSetup always takes the leave
     * branch.
     */
    private var raining = false

    /**
     * The looping sound started by Action codes 14, 15 or 9; the null checks in Action.start keep
     * a second loop from starting over it.
     */
    private var music: SoundEvent? = null

    /**
     * An Action code is an index into this array, so the order must not change: Action(12) plays
     * guitar/guitar_start and index 0 is the sit clip shared by Sit and GetUp.
     */
    private val animations = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_3",
        "bench/bench_idle_apple",
        "bench/bench_idle_feed_chicken",
        "bench/bench_sleep_start",
        "bench/bench_sleep_finish",
        "bench/bench_sleep",
        "balalayika/balalayka",
        "balalayika/balalayka_start",
        "balalayika/balalayka_finish",
        "guitar/guitar_start",
        "guitar/guitar_finish",
        "guitar/guitar",
        "guitar/guitar2",
        "reading/book_start",
        "reading/book_finish",
        "reading/book_idle",
        "reading/reaction_fear",
        "reading/reaction_surprise",
        "reading/reaction_thought",
        "reading/leaf_through",
        "bench/bench_sleep_reaction",
        "bench/bench_sleep_reaction2",
        "bench/bench_sleep_reaction3",
        "bench/bench_sleep_reaction4",
        "bench/pet_dog"
    )

    private constructor(controller: ActorController, actor: Actor, type: Int, mood: Mood, flags: Int = 0)
        : super("grandpa_bench", controller, actor, flags) {
        this.type = type
        this.mood = mood

        this.setGravityEnabled(false)
        this.setWalkSpeed(0.65f)

        // Lets the look logic turn toward grandma as well as the other look actors.
        this.lookActors.add(this.rootScene.grandmaActor)
    }

    override fun onFinish() {
        // The loop is stopped before super.onFinish, and the persistent events are cancelled so
        // they do not outlive the scene.
        val snd = this.music
        if (snd != null) snd.stop()
        super.onFinish()
        eventBus.cancel("music_play")
        eventBus.cancel("grandpa_bench")
        eventBus.unsubscribe(this)
    }

    override fun doStart() {
        val scene = this
        scene.setDirection(PlayerState.LEFT)

        scene.reset()

        // The seat x comes from the bench controller for this actor, and the height is fixed at
        // 65.
        val x = scene.rootScene.benchController.getSeatOffset(actor)
        val wpi = Point2D(x, 65f)

        // With mask bit 1 the actor is placed on node 34 at once instead of walking there.
        if (hasMask(1)) {
            scene.placeAt(34, wpi)
        } else {
            scene.resetLook()
            // A lazy mood adds a pause before the walk, but only while the actor is not visible.
            if (scene.mood.isLazy() && !scene.isVisible()) {
                scene.addCmd(BaseScene.PauseAction())
            }
            var walkTask = MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET_EXACT)
            walkTask.setOffset(wpi)
            scene.addCmd(walkTask)
        }
        scene.addCmd(Sit())
        // TYPE_N queues no opening clip, so after sitting the scene goes straight to what onSetup
        // adds.
        when (scene.type) {
            TYPE_PLAY_GUITAR -> {
                scene.addCmd(Action(12))
            }
            TYPE_PLAY_BALALAIKA -> {
                scene.addCmd(Action(10))
            }
            TYPE_READ -> {
                scene.addCmd(Action(16))
            }
        }

        // All six subscriptions are removed together by unsubscribe in onFinish.
        eventBus.subscribe("rain", scene)
        eventBus.subscribe("appear", scene)
        eventBus.subscribe("disappear", scene)
        eventBus.subscribe("dog_bark", scene)
        eventBus.subscribe("beware_road", scene)
        eventBus.subscribe("interaction_request", scene)
        // Registers grandma within distance 100 as an approacher; onApproachStep handles her
        // steps.
        addApproacher(VillageActor.ApproachData("grandma", dist = 100f))
        // Posted as persistent so listeners that subscribe later still see that the bench is
        // taken; onFinish cancels it.
        eventBus.dispatch(GameEvent("grandpa_bench", this, persistent = true))
        super.doStart()
    }

    override fun doTick(ms: Long) {
        super.doTick(ms)
        val snd = this.music
        // Moves the music loop to follow the actor on every tick.
        if (snd != null) updateSoundPosition(snd)
    }

    override fun onEvent(event: GameEvent) {
        var anotherActor: BaseActor? = null
        when (event.getType()) {
            "rain" -> {
                raining = true
                // Drops queued sleep loops and the sit, idle, music-loop and reading clips (codes
                // 0-5, 8, 9, 14, 15, 18-20), so the run animation comes next; the sleep, guitar,
                // balalaika and book start and finish codes (6, 7, 10-13, 16, 17) stay queued.
                removeCommands { (it is BenchSleep) || (it is Action) && ((0..5) + listOf(8, 9, 14, 15, 18, 19, 20)).contains(it.getCode()) }
                this.addCmd(AnimateBehavior("run"))
            }
            "appear" -> {
                anotherActor = checkNotNull(event.sender).actor
                // Only a tractor draws the look; other appearing actors are ignored.
                if (anotherActor.name == "tractor") {
                    setLookTarget(ActionTarget.TARGET, anotherActor)
                }
            }
            "disappear" -> {
                anotherActor = checkNotNull(event.sender).actor
                // The look resets only if it is still on this tractor, so a look taken by another
                // target is kept.
                if (anotherActor.name == "tractor" && getLookTarget() == anotherActor) {
                    setLookTarget(ActionTarget.RANDOM)
                }
            }
            "dog_bark" -> {
                // A bark and a road warning both go to handleGrandmaArrival, which reacts only
                // while the actor is asleep.
                anotherActor = checkNotNull(event.sender?.actor)
                handleGrandmaArrival(anotherActor)
            }
            "beware_road" -> {
                anotherActor = checkNotNull(event.sender?.actor)
                handleGrandmaArrival(anotherActor)
            }
            "interaction_request" -> {
                val sender = checkNotNull(event.sender)
                anotherActor = sender.actor
                val script = checkNotNull(anotherActor.script)
                if (anotherActor == this.rootScene.grandmaActor && script is InteractionScript) {
                    // Grandma's request succeeds only when her script is ready and the current
                    // command is sleep start (6) or the sleep loop (BenchSleep). The reply is 1 for
                    // yes and 0 for no.
                    val canInteract = script.isReady() && this.isInSleepPose()
                    eventBus.dispatch(GameEvent("interaction_response", this, if (canInteract) 1 else 0))
                } else if (sender is InteractionBehavior && sender.getHuman() == HumanType.GRANDPA) {
                    eventBus.dispatch(GameEvent("interaction_response", this, if (this.isIdleAndFree()) 1 else 0))
                }
            }
        }
    }

    private fun isIdleAndFree(): Boolean {
        // Only the nap type can be joined, and only when it is dry and no interaction is running.
        return type == TYPE_N && !raining && this.currentInteraction == null
    }

    private fun isInSleepPose(): Boolean {
        // True while the current command is BenchSleep or an Action with code 6 (sleep start) or 8
        // (bench_sleep).
        val currentCmd = this.currentCmd
        if (currentCmd is BenchSleep) return true
        if (currentCmd is Action) {
            if (currentCmd.getCode() == 6 || currentCmd.getCode() == 8) return true
        }
        return false
    }

    override fun onSetup() {
        // Balalaika ends after 30 and the other types after 180 of elapsedTime; for example
        // balalaika at 31 leaves, while guitar at 31 queues another batch.
        val setuptime = if (type == TYPE_PLAY_BALALAIKA) 30f else 180f
        if (raining || this.elapsedTime > setuptime) {
            when (type) {
                // Each type queues its own finish clip: 7 sleep finish, 13 guitar_finish, 11
                // balalayka_finish, 17 book_finish; 11 and 13 also stop the music in Action.start.
                TYPE_N -> this.addCmd(Action(7)) // sleep finish
                TYPE_PLAY_GUITAR -> this.addCmd(Action(13))
                TYPE_PLAY_BALALAIKA -> this.addCmd(Action(11))
                TYPE_READ -> this.addCmd(Action(17))
            }
            // Getting up, turning right, walking away, clearing and exiting run in this order, so
            // the actor leaves the seat before the scene ends.
            this.addCmd(GetUp())
            this.addCmd(SetStateAction(PlayerState.RIGHT))
            this.addCmd(WalkAwayAction())
            this.addCmd(ClearAction())
            this.addCmd(ExitAction())
        } else when (type) {

            TYPE_N -> { // nap or random idle pose
                // One chance in five of a nap; otherwise a single idle pose is queued.
                if (random.nextInt(5) == 0) {
                    queueIdleSequence()
                } else {
                    // Indices 1 to 5 hold the three idle poses, the apple clip and the
                    // chicken-feeding clip.
                    this.addCmd(Action(random.between(1, 5)))
                }
            }
            TYPE_PLAY_GUITAR -> {
                // tune picks code 14 or 15 (guitar or guitar2) once for the whole run. 0..loops is
                // inclusive, so a between(2, 5) result of 3 queues four loops of the same tune.
                val tune = random.between(2, 4)
                val loops = random.between(2, 5)
                for (i in 0..loops) {
                    this.addCmd(Action(12 + tune))
                }
            }
            TYPE_PLAY_BALALAIKA -> {
                // Queues n + 1 balalaika loops (code 9), since the range includes both ends.
                val n = random.between(2, 5)
                for (i in 0..n) {
                    this.addCmd(Action(9))
                }
            }
            TYPE_READ -> { // read book
                // Each round queues book_idle and a leaf-through, then a reaction from 16
                // outcomes: 1 fear, 2 surprise, 2 thought (code 21) and 11 with none; n = 7 gives
                // 8 rounds.
                val n = random.between(7, 10)
                for (i in 0..n) {
                    this.addCmd(Action(18))
                    this.addCmd(BookLeafThrough())
                    when (random.nextInt(16)) {
                        0 -> this.addCmd(BookFear())
                        1, 2 -> this.addCmd(BookSurprise())
                        3, 4 -> this.addCmd(Action(21))
                    }
                }
            }
        }
    }

    private fun queueIdleSequence() {
        // A nap is sleep start, then num + 1 BenchSleep loops (9 for num = 8), then sleep finish.
        this.addCmd(Action(6)) // sleep start
        val num = random.between(8, 12)
        for (i in 0..num) {
            this.addCmd(BenchSleep())
        }
        this.addCmd(Action(7)) // sleep finish
    }

    // Wakes up when sleeping and looks at the given actor
    private fun handleGrandmaArrival(anotherActor: BaseActor) {
        // Checks the clip on track 0 and reacts only during sleep start or the sleep loop, so an
        // awake actor keeps its queue.
        if (listOf(animations[6], animations[8]).contains(trackAnims[0])) {
            // Holds the look on the actor that woke him for 8000.
            setLookTarget(ActionTarget.TARGET, anotherActor, 8000)
            // With no filter the whole queue is cleared, dropping the remaining nap loops before
            // the wake-up sequence is queued.
            removeCommands()
            addCmd(Action(7)) // sleep finish
            addCmd(Action(1))
            addCmd(Action(1))
            addCmd(Action(1))
            addCmd(IdleAction())
        }
    }

    override fun getRotationAnim(walkAnim: String, minRotation: Boolean): String? {
        // While the sit clip plays, turning uses "rotation/0" when minRotation is set and
        // otherwise no rotation clip.
        if (walkAnim == this.animations[0]) {
            return if (minRotation) "rotation/0" else null
        }
        return super.getRotationAnim(walkAnim, minRotation)
    }

    override fun onApproachStep(data: VillageActor.ApproachData) {
        val actor = checkNotNull(data.cachedActor)
        if (actor.name == "grandma") {
            handleGrandmaArrival(actor)
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Sit followed by sit blends in 0.1, and the apple clip starts with no blend at all.
        if (cur == next && cur == animations[0]) return 0.1f
        if (next == animations[4]) return 0f
        return super.getMixDuration(cur, next)
    }

    override fun getTrackSpeedScale(i: Int, name: String): Float {
        // Every bench clip plays at 1 / baseScale, so a baseScale of 2 halves its speed.
        if (animations.contains(name)) return (1f / this.baseScale)
        return super.getTrackSpeedScale(i, name)
    }

    override fun isLookAllowed(baseAnim: String): Boolean {
        // Head turning is blocked during the sleep clips (6-8), reading idle and reactions (18-21)
        // and the sleep reactions (23-26).
        if (listOf(
                this.animations[6],
                this.animations[7],
                this.animations[8],
                this.animations[18],
                this.animations[19],
                this.animations[20],
                this.animations[21],
                this.animations[23],
                this.animations[24],
                this.animations[25],
                this.animations[26]
            ).contains(baseAnim)
        ) return false
        return super.isLookAllowed(baseAnim)
    }

    /** The bench clip [code], as a pair script queues it. */
    fun PlayAnim(code: Int) = Action(code)

    /**
     * A generic task that plays animations[code] on track 0 and, for the music codes, also starts
     * or stops the sound loop.
     */
    inner class Action(private val code: Int) : AnimalTask() {
        private val label = "action(" + code + ")"

        fun getCode(): Int {
            return code
        }

        override val name: String get() {
            return label
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
            this@GrandpaBench.updateLook(dt)
        }

        override fun start() {
            // The start clips 10 and 12 post a persistent "music_play", which the finish clips 11
            // and 13 and onFinish cancel.
            if (code == 10 || code == 12) {
                this@GrandpaBench.eventBus.dispatch(GameEvent("music_play", this@GrandpaBench, persistent = true))
            }
            // The guitar loop codes 14 and 15 start the loop once, set the clip themselves and
            // return, so the clip is not set twice.
            if (this@GrandpaBench.music == null && 14 <= code && code < 16) {
                this@GrandpaBench.music = this@GrandpaBench.playVillageSoundFile("village_guitar_loop.ogg", true)
                this@GrandpaBench.setAnimation(0, this@GrandpaBench.animations[code], false)
                return
            } else if (this@GrandpaBench.music == null && code == 9) {
                this@GrandpaBench.music = this@GrandpaBench.playVillageSoundFile("balalaika.ogg", true)
            } else if (code == 13 || code == 11) {
                this@GrandpaBench.eventBus.cancel("music_play")
                val snd = this@GrandpaBench.music
                if (snd != null) snd.stop()
            }
            this@GrandpaBench.setAnimation(0, this@GrandpaBench.animations[code], false)
        }
    }

    inner class Sit : AnimalTask() {
        private val label = "sit"

        override val name: String get() {
            return label
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
            this@GrandpaBench.updateLook(dt)
        }

        override fun start() {
            this@GrandpaBench.setAnimation(0, this@GrandpaBench.animations[0], false)
        }
    }

    inner class GetUp : AnimalTask() {
        private val label = "getup"

        override val name: String get() {
            return label
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
            this@GrandpaBench.updateLook(dt)
        }

        override fun start() {
            // Reuses the sit clip at index 0 with two extra setAnimation arguments that Sit does
            // not pass.
            this@GrandpaBench.setAnimation(0, this@GrandpaBench.animations[0], false, false, true)
        }
    }

    /**
     * Cleared by BookFear.start and set again once the book falls, so each fear reaction sends
     * "book_fall" only once.
     */
    private var bookHeld = true

    inner class BookFear : AnimalTask() {
        private val label = "bookFear"

        override val name: String get() {
            return label
        }

        override fun update(dt: Float) {
            val track = this@GrandpaBench.tracks[0]
            if (!bookHeld && track != null) {
                // 121 / 30f is about 4.03 seconds into the fear clip; the check runs before the
                // track advances on this update.
                if (track.trackTime >= 121 / 30f) {
                    bookHeld = true
                    this@GrandpaBench.eventBus.dispatch(GameEvent("book_fall", this@GrandpaBench))
                }
            }
            updateTrack(0, dt)
            this@GrandpaBench.updateLook(dt)
            // Sets world Z to the second coordinate of the waypoint node at the current offset,
            // plus 1, on every update.
            this@GrandpaBench.actor.setWorldZ(this@GrandpaBench.waypoints.findNode(this@GrandpaBench.relativeOffset).getCoords()[1] + 1f)
        }

        override fun start() {
            bookHeld = false
            this@GrandpaBench.setAnimation(0, this@GrandpaBench.animations[19], false)
        }
    }

    inner class BookSurprise : AnimalTask() {
        private val label = "bookSurprise"

        override val name: String get() {
            return label
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun start() {
            // Picks one of two voice lines and plays it together with the surprise clip.
            var soundName: String = TransitionFactory.pick(arrayOf("nu_i_nu", "yo_mayo"))
            this@GrandpaBench.playVillageSoundFile("ru/" + soundName + ".ogg")
            this@GrandpaBench.setAnimation(0, this@GrandpaBench.animations[20], false)
        }
    }

    inner class BookLeafThrough : AnimalTask() {
        private val label = "bookLeafThrough"

        override val name: String get() {
            return label
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun start() {
            // The pick has one choice, and the sound plays after a delay of 1200.
            var soundName: String = TransitionFactory.pick(arrayOf("leaf_through1"))
            this@GrandpaBench.playDelayedSound(1200, soundName + ".ogg")
            this@GrandpaBench.setAnimation(0, this@GrandpaBench.animations[22], false)
        }
    }

    /**
     * A nap loop that plays a snore and then runs the base clip start.
     */
    inner class BenchSleep : AnimAction("bench/bench_sleep") {
        private val animationName = "bench/bench_sleep"

        override val name: String get() {
            return animationName
        }

        override fun start() {
            this@GrandpaBench.playVillageSoundFile("snore.ogg")
            super.start()
        }
    }

    companion object {

        /**
         * The values of type; only these four are handled by the when blocks.
         */
        private const val TYPE_N = 0
        private const val TYPE_PLAY_GUITAR = 1
        private const val TYPE_PLAY_BALALAIKA = 2
        private const val TYPE_READ = 3
    }
}
