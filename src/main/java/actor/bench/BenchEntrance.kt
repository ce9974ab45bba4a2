/*
 * Runs a dog actor's scripted entrance at a bench and its wandering between bench positions
 * afterwards. setUpStart resolves a start type and queues the matching entry tasks. The inner
 * tasks pace their motion against the shared clipTime and elapsed fields: each task resets both,
 * fills clipTime through playAnimation, then measures progress as elapsed * baseScale / clipTime.
 * onSetup plans a random series of seat hops through pickNextSeat, followed by an exit move and
 * DuckHopAction. A "beware_road" subscription, added in onActivate and removed in onDeactivate,
 * can replace the plan with a move to a road crossing.
 */
package actor.bench

import animal.task.AnimAction
import animal.task.AnimalTask
import animal.task.DuckHopAction
import animal.task.IdleAction
import animal.task.MoveAction
import animal.task.SetFlagAction
import animal.task.StopAction
import animal.task.WaitAction
import app.event.EventBus
import rs.lib.mp.geom.Point2D
import rs.lib.mp.geom.Position3D
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import app.util.WeightedRandom
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * startType picks the entry sequence in setUpStart, where -1 means it is resolved there. Any value
 * other than -1 or 0..5 throws at setup.
 */
class BenchEntrance(actor: Actor, startType: Int) : DogActor(actor) {
    /**
     * Switches seatIndices to the second node set and changes the exit path in onSetup. Only start
     * type 4 sets it.
     */
    private var mirrored = false
    /**
     * Seconds accumulated by the turn tasks' update. Each task's start resets it together with
     * clipTime, because all inner tasks share these two fields.
     */
    private var elapsed = 0f

    /**
     * Sum of the durations of the clips queued by the current task. It is written only by
     * playAnimation, and the tasks divide by it to turn elapsed time into progress.
     */
    private var clipTime = 0f
    /**
     * World-space targets for the two walk-in tasks: StartFromLeft heads toward startPoint and
     * StartFromRight toward endPoint.
     */
    private val startPoint = Point2D(-407.81247f, 410.0f)
    private val endPoint = Point2D(312.49997f, 410.0f)
    var startType = startType
        private set

    // Graph node indices the dog moves between.
    private val seatIndices: Array<Int>
        get() = if (mirrored) arrayOf(15, 11, 29, 30, 31) else arrayOf(5, 0, 23, 1, 21)

    private fun playAnimation(name: String) {
        // Each queued clip adds its track duration to clipTime, which the tasks use as the
        // total time budget for their movement; a clip that fails to load adds 0.
        clipTime += playOnTrack(0, name, false, true)?.trackDuration ?: 0f
    }

    /**
     * Chooses the next position in seatIndices and queues a turn if the heading changes, then a
     * random idle behaviour, then the move, and returns (seat, dir). Direction 2 means moving to a
     * higher position and 1 to a lower one. Example: seat 1, dir 2 redraws until it gets more than
     * 1, say 3, giving dir 2 and no turn. Seat 4, dir 2 falls to the else branch, say 2, giving
     * dir 1, so WaitTail, WaitHead and TurnAction(1) are queued first.
     */
    private fun pickNextSeat(currentSeat: Int, currentDir: Int, random: Random): Pair<Int, Int> {
        var nextSeat: Int
        when {
            // Rejection sampling keeps the current heading while a position exists on that side.
            // The guard on currentSeat ensures at least one draw can succeed, so the loop ends.
            currentDir == 2 && currentSeat < seatIndices.size - 1 -> {
                do {
                    nextSeat = random.nextInt(seatIndices.size)
                } while (nextSeat <= currentSeat)
            }
            currentDir == 1 && currentSeat > 0 -> {
                do {
                    nextSeat = random.nextInt(seatIndices.size)
                } while (nextSeat >= currentSeat)
            }
            else -> {
                // At either end of the row, any other position is accepted, which usually reverses
                // the heading.
                do {
                    nextSeat = random.nextInt(seatIndices.size)
                } while (nextSeat == currentSeat)
            }
        }
        // nextSeat never equals currentSeat, so the comparison fully determines the new heading.
        val nextDir = if (nextSeat > currentSeat) 2 else 1
        if (nextDir != currentDir) {
            addCmd(WaitTailCommand())
            addCmd(WaitHeadCommand())
            addCmd(TurnAction(nextDir))
        }

        // Item 0 has no branch in the when below, so picking it queues only the move to the next
        // seat.
        val randomItem: Int = WeightedRandom(
            arrayOf(
                Pair(2.0f, 0),
                Pair(1f, 1),
                Pair(1.5f, 2),
                Pair(0.75f, 3),
                Pair(0.5f, 4),
                Pair(0.5f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(1.5f, 8)
            )
        ).pick()
        // These waits draw from the global Random rather than the random parameter, so they are
        // not tied to the generator the caller passes in.
        val timeRange = IntRange(10000, 30000)
        when (randomItem) {
            1 -> {
                addCmd(WaitHeadCommand())
                addCmd(AnimAction("idle/seat_start"))
                addCmd(WaitAction(Random.nextInt(timeRange)))
                addCmd(ScratchCommand())
                addCmd(WaitAction(Random.nextInt(timeRange)))
                // paw scratch
            }
            2 -> {
                addCmd(WaitHeadCommand())
                addCmd(AnimAction("idle/seat_start"))
                addCmd(WaitAction(Random.nextInt(timeRange)))
                addCmd(AnimAction("idle/lie_down"))
                addCmd(WaitAction(Random.nextInt(timeRange)))
                // lie down
            }
            3 -> {
                addCmd(WaitHeadCommand())
                // nextInt(3) yields 0, 1 or 2, and every value has a branch.
                when (random.nextInt(3)) {
                    0 -> {
                        addCmd(AnimAction("idle/digs_active", true))
                    }
                    1 -> {
                        addCmd(AnimAction("idle/digs", true))
                    }
                    2 -> {
                        addCmd(AnimAction("idle/digs_active", true))
                        addCmd(AnimAction("idle/digs", true))
                    }
                }
                // dig
            }
            4 -> {
                addCmd(WaitHeadCommand())
                addCmd(AnimAction("idle/seat_start"))
                addCmd(WaitAction(Random.nextInt(timeRange)))
                addCmd(HowlCommand(0))
                addCmd(WaitAction(Random.nextInt(timeRange)))
                // howl
            }
            5 -> {
                // bark
                addCmd(WaitHeadCommand())
                addCmd(BarkCommand())
            }
            6 -> {
                // sniff
                addCmd(WaitHeadCommand())
                addCmd(AnimAction("idle/sniffing", true))
            }
            7 -> {
                // shake off
                addCmd(WaitHeadCommand())
                addCmd(AnimAction("idle/shakes_off", true))
            }
            8 -> {
                addCmd(WaitHeadCommand())
                addCmd(AnimAction("idle/seat_start"))
                addCmd(WaitAction(Random.nextInt(timeRange)))
            }
        }

        // The move is queued after the behaviour, so the dog acts at its current seat before
        // walking to the next one.
        addCmd(MoveAction(seatIndices[nextSeat], MoveAction.MoveMode.MOVE))

        return Pair(nextSeat, nextDir)
    }

    /**
     * On "beware_road", nudges the dog to a lane 20 units off the road line on the side it is
     * already on. If a crossing lies ahead, it replaces the plan with a walk to it. Example: dy2 =
     * -5 gives targetDy = -20, and since 5 <= 20 the target Z becomes worldZ - 15. With dy2 = 30
     * the handler returns and nothing changes.
     */
    override fun onFetchEvent(event: EventBus.GameEvent) {
        if (debugLog) p("===${actor.name}.onEvent(${event.getType()})")
        landscape.context.threadController.checkThread()
        super.onFetchEvent(event)

        if (event.getType() == "beware_road") {
            // A dog carrying a stick ignores the warning entirely.
            if (isHoldingStick()) return
            val p2 = pathGraph.buildRoute(this.rootScene.road).project(this.relativeOffset)
            val dy2 = relativeOffset.coords[1] - p2.coords[1]
            val targetDy = if (dy2 < 0) -20 else 20
            // Only dogs already within 20 units of the road line react; farther ones keep their
            // plan.
            if (abs(dy2) > abs(targetDy)) return
            val targetZ = actor.getWorldZ() + (targetDy - dy2)
            targetWorldZ = targetZ
            zLerpTime = 2f
            val crossing = rootScene.findCrossing(relativeOffset, direction, 250f)
            // A negative value means no crossing within 250 units. The Z adjustment above is still
            // kept in that case.
            if (crossing < 0) return

            removeCmd()
            addCmd(SetFlagAction(true))
            val moveCmd = MoveAction(crossing, MoveAction.MoveMode.MOVE_OFFSET)
            moveCmd.setOffset(Point2D(0f, targetDy.toFloat()))
            addCmd(moveCmd)
            addCmd(StopAction())
            switchCommand(IdleAction())
        }
    }

    override fun onActivate() {
        super.onActivate()
        eventBus.subscribe("beware_road", this)
    }

    /**
     * Plans the bench visit: it starts at position 1 heading 2 and makes 5 to 9 hops, since
     * nextInt's upper bound is exclusive. It then queues the exit and a final DuckHopAction.
     * Nothing is queued while the dog holds a stick.
     */
    override fun onSetup() {
        if (isHoldingStick()) return
        if (baseAnimation == "run") {
            addCmd(StopAction())
        }
        val seat0 = 1
        val dir0 = 2

        val loopCount = random.nextInt(5, 10)
        var seat = seat0
        var dir = dir0
        for (i in 0 until loopCount) {
            val nextState = pickNextSeat(seat, dir, random)
            seat = nextState.first
            dir = nextState.second
        }
        // The mirrored exit turns to heading 2 if needed, then goes to node 32. Otherwise the dog
        // first walks to the end of the row it is heading toward. Example: seat 2 heading 2 moves
        // to seatIndices[4] (21), then to node 22.
        if (mirrored) {
            if (dir == 1) {
                addCmd(TurnAction(2))
            }
            addCmd(SetFlagAction(true))
            addCmd(MoveAction(32, MoveAction.MoveMode.MOVE))
        } else {
            addCmd(SetFlagAction(true))
            if (dir == 2) {
                // At position 4 the dog is already at the last seat, so no extra move is queued.
                if (seat < 4) {
                    addCmd(MoveAction(seatIndices[4], MoveAction.MoveMode.MOVE))
                }
                addCmd(MoveAction(22, MoveAction.MoveMode.MOVE))
            } else {
                if (seat > 0) {
                    addCmd(MoveAction(seatIndices[0], MoveAction.MoveMode.MOVE))
                }
                addCmd(MoveAction(24, MoveAction.MoveMode.MOVE))
            }
        }
        addCmd(DuckHopAction())
    }

    override fun onDeactivate() {
        super.onDeactivate()
        eventBus.unsubscribe("beware_road", this)
    }

    /**
     * Fails with IllegalStateException unless the actor's scale is within 1e-6 of 0.09374999. An
     * unresolved start type becomes 5 if the music or either bench event is active, and 0..4
     * otherwise. super.setUpStart runs only after the entry tasks are queued.
     */
    override fun setUpStart() {
        check(abs(actor.getScale() - 0.09374999f) < 1e-6f)
        activate()
        if (startType == -1) {
            startType = if (eventBus.isActive("music_play") || eventBus.isActive("grandpa_bench") || eventBus.isActive(
                    "grandma_bench"
                )
            ) {
                5
            } else {
                random.nextInt(5)
            }
        }
        when (startType) {
            0 -> {
                addCmd(StartFromLeft())
                addCmd(TurnWalkPassive())
                addCmd(TurnWalkLeft())
            }
            1 -> {
                addCmd(StartFromRight())
                addCmd(TurnWalkPassive())
                addCmd(TurnWalkRight())
                addCmd(MoveAction(5, MoveAction.MoveMode.MOVE))
                addCmd(TurnAction(2))
            }
            // Places the dog at node 24's Z, off the viewport on the side given by 2, but never
            // left of node 0's X. It then runs to node 5 and turns to heading 2.
            2 -> {
                val seatIndex = pathGraph.getNode(0)
                val seatLoc = seatIndex.point
                actor.setWorldZ(pathGraph.getNode(24).point.coords[1])
                actor.setWorldX(spineActor.getCenterXOffViewport(2))
                actor.setWorldX(max(actor.getWorldX(), seatLoc.coords[0]))
                setDirection(1)
                applyDirection()
                setBaseAnimation("run")
                setAnimSpeed(runSpeed)
                addCmd(MoveAction(5, MoveAction.MoveMode.MOVE))
                addCmd(TurnAction(2))
            }
            // Same as type 2 from the other side: X is capped at node 1's X and the dog heads 2,
            // runs to the last position, turns back to the first, then faces 2.
            3 -> {
                val seatIndex = pathGraph.getNode(1)
                val seatLoc = seatIndex.point
                actor.setWorldZ(pathGraph.getNode(24).point.coords[1])
                actor.setWorldX(spineActor.getCenterXOffViewport(1))
                actor.setWorldX(min(actor.getWorldX(), seatLoc.coords[0]))
                setDirection(2)
                applyDirection()
                setBaseAnimation("run")
                setAnimSpeed(runSpeed)
                addCmd(MoveAction(seatIndices.last(), MoveAction.MoveMode.MOVE))
                addCmd(TurnAction(1))
                addCmd(MoveAction(seatIndices.first(), MoveAction.MoveMode.MOVE))
                addCmd(TurnAction(2))
            }
            4 -> {
                // Must be set before the seatIndices reads below, so they use the mirrored set:
                // position 1 is node 11, position 4 is node 31 and position 0 is node 15.
                mirrored = true
                val seatIndex = pathGraph.getNode(seatIndices[1])
                val seatLoc = seatIndex.point
                actor.setWorldZ(pathGraph.getNode(seatIndices[4]).point.coords[1])
                actor.setWorldX(spineActor.getCenterXOffViewport(2))
                actor.setWorldX(max(actor.getWorldX(), seatLoc.coords[0]))
                setDirection(1)
                applyDirection()
                setBaseAnimation("run")
                setAnimSpeed(runSpeed)
                addCmd(MoveAction(seatIndices[0], MoveAction.MoveMode.MOVE))
                addCmd(TurnAction(2))
            }
            5 -> {
                addCmd(AllowHeadCommand(false))
                addCmd(RunFromOffscreenCommand(34))
                // Skips the move to node 34 with an X shift of -200 (-32 * 6.25) and no Z shift,
                // before stopping and handing over to the bench script.
                addSkipMoveCmd(34, - 32 * 6.25f, 0f)
                addCmd(StopAction())
                addCmd(BenchLifeBehavior())
            }
            else -> {
                throw IllegalArgumentException("Unknown start type $startType")
            }
        }
        super.setUpStart()
    }

    /**
     * Walk-in from the right: it starts 62.5 units left of node 11 and queues 16 clips (1 + 5 + 1
     * + 8 + 1). It ends when track 0 is empty or finished.
     */
    inner class StartFromRight : AnimalTask() {
        override val name = "start1R"

        override fun update(delta: Float) {
            val pt = endPoint.minus(relativeOffset)
            // After normalising, each frame moves exactly delta * currentTurnRate units toward
            // endPoint, whatever the remaining distance.
            pt.normalize(1f)
            val dp = pt.times(delta * currentTurnRate)
            actor.setWorldX(actor.getWorldX() + dp.coords[0])
            actor.setWorldZ(actor.getWorldZ() + dp.coords[1])
            val entry = tracks[0]
            if (entry == null || entry.isComplete) {
                switchCommand(IdleAction())
            }
        }

        override fun start() {
            val startPos = pathGraph.getNode(11).point.minus(Point2D(62.499996f, 0f))
            with(actor) {
                setWorldX(startPos.coords[0])
                setWorldZ(startPos.coords[1])
            }
            setDirection(1)
            applyDirection()
            setBaseAnimation("run")
            setAnimSpeed(runSpeed)
            actor.setVisible(true)
            clipTime = 0f
            elapsed = 0f
            playAnimation("entrance_script/start_run")  // run start 0
            for (i in 0 until 5) {
                playAnimation("entrance_script/run") // run loop 1
            }
            playAnimation("entrance_script/end_run") // run end 6
            repeat(8) {
                playAnimation("entrance_script/walking")
            }
            playAnimation("entrance_script/turn_walking_start")
            setDogOffset(toImageSpace(startPos))
            val pos0 = toImageSpace(endPoint)
            // Velocity is the image-space distance to endPoint divided by total clip time
            // (clipTime / baseScale), so the dog arrives as the queued clips end; the order
            // matters because clipTime is only complete after every playAnimation above.
            val step = pos0.minus(dogOffset).div(clipTime / baseScale)
            velocity.coords[0] = step.coords[0]
            velocity.coords[2] = step.coords[1]
        }

    }

    /**
     * Mirror of StartFromRight. It starts at node 10, queues 15 clips (one fewer run loop) and
     * heads toward startPoint.
     */
    inner class StartFromLeft : AnimalTask() {
        override val name = "start1"

        override fun update(delta: Float) {
            val pt = startPoint.minus(relativeOffset)
            pt.normalize(1f)
            val dp = pt.times(delta * currentTurnRate)
            actor.setWorldX(actor.getWorldX() + dp.coords[0])
            actor.setWorldZ(actor.getWorldZ() + dp.coords[1])

            val entry = tracks[0]
            if (entry == null || entry.isComplete) {
                switchCommand(IdleAction())
            }
        }

        override fun start() {
            val startPos = pathGraph.getNode(10).point
            with(actor) {
                setWorldX(startPos.coords[0])
                setWorldZ(startPos.coords[1])
            }
            setDirection(2)
            applyDirection()
            setBaseAnimation("run")
            setAnimSpeed(runSpeed)
            actor.setVisible(true)
            clipTime = 0f
            elapsed = 0f
            playAnimation("entrance_script/start_run")  // run start 0
            for (i in 0 until 4) {
                playAnimation("entrance_script/run") // run loop 1
            }
            playAnimation("entrance_script/end_run")
            repeat(8) {
                playAnimation("entrance_script/walking")
            }
            playAnimation("entrance_script/turn_walking_start")
            setDogOffset(toImageSpace(pathGraph.getNode(10).point))
            val pos0 = toImageSpace(startPoint)
            // Same pacing as StartFromRight: the image-space distance divided by the scaled total
            // clip time.
            val step = pos0.minus(dogOffset).div(clipTime / baseScale)
            velocity.coords[0] = step.coords[0]
            velocity.coords[2] = step.coords[1]
        }

    }

    /**
     * Moves nothing; it only waits until the single passive-turn clip's scaled duration has
     * elapsed, then switches to idle.
     */
    inner class TurnWalkPassive : AnimalTask() {
        override val name = "start2"
        override fun start() {
            clipTime = 0f
            elapsed = 0f
            playAnimation("entrance_script/turn_walking_passive_movement")
        }

        override fun update(delta: Float) {
            elapsed += delta
            // elapsed is scaled by baseScale and divided by the summed track durations, so t
            // reaches 1 when the queued clips would finish; with clipTime at zero the
            // division gives infinity or NaN, and a NaN t never reaches 1, so the task would not
            // switch to idle.
            val t0 = max(elapsed * baseScale / clipTime, 0f)
            val lerpMaxT = min(t0, 1f)
            if (lerpMaxT >= 1f) {
                switchCommand(IdleAction())
            }
        }

    }

    /**
     * Eases the dog from its captured image-space offset to node 23 over the two queued clips. X
     * is weighted by t^1.9 and Y by t^2. Example: at t = 0.5 it has covered about 27% of the X
     * distance and 25% of the Y distance.
     */
    inner class TurnWalkRight : AnimalTask() {
        override val name = "start3R"

        override fun start() {
            clipTime = 0f
            elapsed = 0f
            setDogOffset(
                toImageSpace(
                    Point2D(
                        actor.getWorldX(),
                        actor.getWorldZ()
                    )
                )
            )
            playAnimation("entrance_script/turn_walking_end")
            playAnimation("entrance_script/turn_start_run_profile")
        }

        override fun update(delta: Float) {
            elapsed += delta
            val t0 = max(elapsed * baseScale / clipTime, 0f)
            val lerpMaxT = min(t0, 1f)
            val pos2 = toImageSpace(pathGraph.getNode(23).point)
            val worldPos = toWorldPos(
                Point2D(
                    dogOffset.coords[0] + (pos2.coords[0] - dogOffset.coords[0]) * lerpMaxT.pow(1.9f),
                    dogOffset.coords[1] + (pos2.coords[1] - dogOffset.coords[1]) * (lerpMaxT * lerpMaxT)
                )
            )
            // toWorldPos returns a 3D position; its depth coordinate (index 2) becomes world Z,
            // and index 1 is dropped.
            val pos3 = Point2D(worldPos.coords[0], worldPos.coords[2])
            actor.setWorldX(pos3.coords[0])
            actor.setWorldZ(pos3.coords[1])
            // On completion the dog faces heading 1 with a velocity of -140 along X, continuing in
            // the direction it turned to.
            if (lerpMaxT >= 1f) {
                switchCommand(IdleAction())
                setDirection(1)
                setVelocity(Position3D(-140f, 0f, 0f))
            }
        }
    }

    /**
     * Mirror of TurnWalkRight: it eases toward node 0, then faces heading 2 with a velocity of
     * +140 along X.
     */
    inner class TurnWalkLeft : AnimalTask() {
        override val name = "start3"

        override fun start() {
            clipTime = 0f
            elapsed = 0f
            setDogOffset(
                toImageSpace(
                    Point2D(
                        actor.getWorldX(),
                        actor.getWorldZ()
                    )
                )
            )
            playAnimation("entrance_script/turn_walking_end")
            playAnimation("entrance_script/turn_start_run_profile")
        }

        override fun update(delta: Float) {
            elapsed += delta
            val t0 = max(elapsed * baseScale / clipTime, 0f)
            val lerpMaxT = min(t0, 1f)
            val pos2 = toImageSpace(pathGraph.getNode(0).point)
            val worldPos = toWorldPos(
                Point2D(
                    dogOffset.coords[0] + (pos2.coords[0] - dogOffset.coords[0]) * lerpMaxT.pow(1.9f),
                    dogOffset.coords[1] + (pos2.coords[1] - dogOffset.coords[1]) * (lerpMaxT * lerpMaxT)
                )
            )
            val pos3 = Point2D(worldPos.coords[0], worldPos.coords[2])
            actor.setWorldX(pos3.coords[0])
            actor.setWorldZ(pos3.coords[1])
            if (lerpMaxT >= 1f) {
                switchCommand(IdleAction())
                setDirection(2)
                setVelocity(Position3D(140f, 0f, 0f))
            }
        }

    }

    /**
     * Hands control to a BenchBehavior script on spineActor. When that script finishes without
     * cancellation, the dog gets up, runs offscreen toward node 21 and goes idle. A cancelled
     * finish queues nothing.
     */
    inner class BenchLifeBehavior : AnimalTask() {
        override val name: String = "benchLife"

        override fun start() {
            val behavior = BenchBehavior(spineActor)
            behavior.setHideOnFinish(false)
            behavior.setOnFinishCallback {
                if (!it.isCancelled) {
                    addCmd(GetUpCommand())
                    addCmd(RunFromOffscreenCommand(21))
                    switchCommand(IdleAction())
                }
            }
            startScript(behavior)

        }

    }

}
