/*
 * Drives the dog around the bench at waypoint 34, queuing one round of commands on each onSetup.
 * The round depends on whether music is playing and on which way the dog faces. Facing left, it
 * may lie down by a seated grandparent, hop off past the left limit, or walk and idle. Facing
 * right, it walks and idles, or ends with a closing sequence. All positions are x offsets from the
 * bench waypoint.
 */
package actor.bench

import animal.flags.ScriptAnimal
import animal.task.AnimAction
import animal.task.DuckHopAction
import animal.task.GoTask
import animal.task.StopAction
import animal.task.ToggleAction
import animal.task.AnimalTask
import app.landscape.HumanType
import app.core.PlayerState
import rs.lib.mp.geom.Point2D
import seats.SeatOffsets
import rs.lib.mp.gl.actor.Actor
import app.util.WeightedRandom

class BenchBehavior(actor: Actor) : DogActor(actor) {

    companion object {

        /**
         * Waypoint index of the bench; every move and offset in this class is relative to it.
         */
        private val BENCH_NODE = 34

    }

    /**
     * Humans the dog has already lain beside in this run; pickAvailableHuman skips them.
     */
    private val seatingVisitors: MutableList<HumanType> = ArrayList()

    init {
        setHideOnFinish(false)
    }

    /**
     * Closing sequence: walk to 100 right of the bench, turn and stop, with ToggleAction switched
     * on only around the walk.
     */
    private fun queueIdleSequence() {
        addCmd(AllowHeadCommand(false))
        addCmd(ToggleAction(true))
        addMoveCmd(BENCH_NODE, 100.0F, 50.0F)
        addCmd(TurnAction(1))
        addCmd(ToggleAction(false))
        addCmd(StopAction())
    }

    private fun sitDown() {
        // The dog walks only if it has not yet reached the target offset in its direction of
        // travel. For example, facing right with the bench at x 500 and worldX 300, it moves
        // because 300 < 320.
        val offset = if (spineActor.direction == PlayerState.RIGHT) -180.0F else 100.0F
        val goingRight = spineActor.direction == PlayerState.RIGHT && spineActor.worldX < getBenchPosition().getValues()[0] + offset
        val goingLeft = spineActor.direction == PlayerState.LEFT && spineActor.worldX > getBenchPosition().getValues()[0] + offset
        if (goingLeft || goingRight) {
            addCmd(AllowHeadCommand(false))
            addMoveCmd(BENCH_NODE, offset, 50.0F)
        }
        addPlayAnimationCmd("idle/seat_start", true)
        addScriptCmd(MusicSeatBehavior(spineActor))
    }

    private fun lieDown(human: HumanType) {
        if (spineActor.direction != PlayerState.LEFT) throw IllegalStateException("Check failed.")
        val move = GoTask(BENCH_NODE, Point2D(getLieOffset(human), 50.0F))
        move.setExact(true)
        addCmd(move)
        addPlayAnimationCmd("idle/lie_down", false)
        // Lies still for 0 to 4 whole seconds before the interaction.
        addDelayCmd(getRandom().nextInt(0, 5) * 1000L)
        // The human is recorded only after the interaction ends, so it cannot be picked again
        // until onStart clears the list.
        addScriptCmdThen(InteractionBehavior(spineActor, human)) { seatingVisitors.add(human) }
    }

    private fun playRandomIdle() {
        var r = getRandom().nextFloat()
        // About one draw in five plays a standing animation with no follow-up. Otherwise a seated
        // or lying one follows, then a 2 to 10 second pause and getting up.
        var standing = (r < 0.2f)
        val action: AnimalTask = if (standing) {
            WeightedRandom(arrayOf(
                1.0F to AnimAction("idle/shakes_off", true),
                0.5F to AnimAction("idle/peeing", true)
            )).pick()
        } else {
            // The weights total 12, so lie_down is picked two thirds of the time and seat_start
            // one sixth.
            WeightedRandom(arrayOf(
                1.0F to ScratchCommand(),
                1.0F to HowlCommand(getRandom().nextInt(1, 2)),
                2.0F to AnimAction("idle/seat_start"),
                8.0F to AnimAction("idle/lie_down")
            )).pick()
        }
        addCmd(action)
        if (!standing) {
            val delay = (getRandom().nextDouble(2.0, 10.0) * 1000L).toLong()
            addDelayCmd(delay)
            addPlayAnimationCmd("idle/getting_up")
        }
    }

    private fun moveAndIdle(distance: Int) {
        addCmd(AllowHeadCommand(false))
        addMoveCmd(BENCH_NODE, getSeatOffset() + distance, 50.0F)
        playRandomIdle()
    }

    private fun handleFacingLeft() {
        val target = pickAvailableHuman()
        if (target != null) {
            // The first lie-down in a run is certain when someone qualifies; after that it is a
            // coin toss.
            var lieChance = if (seatingVisitors.isEmpty()) 1.0F else 0.5F
            if (getRandom().nextFloat() < lieChance) {
                lieDown(target)
                return
            }
        }
        val distance = randomWalkDistance()
        // For example, a seat offset of -100 plus a walk of -150 gives -250, which is past -200,
        // so the dog hops off instead of walking.
        if (getSeatOffset() + distance <= (-200.0F)) {
            addCmd(DuckHopAction())
        } else {
            moveAndIdle(distance)
        }
    }

    private fun handleFacingRight() {
        val distance = randomWalkDistance()
        // Reaching 50 or more right of the bench ends the round with the closing sequence.
        if (getSeatOffset() + distance >= 50.0F) {
            queueIdleSequence()
        } else {
            moveAndIdle(distance)
        }
    }

    override fun onSetup() {
        if (eventBus.isActive("music_play")) {
            sitDown()
            return
        }
        // Any other direction queues nothing this round.
        when (spineActor.direction) {
            PlayerState.RIGHT -> handleFacingRight()
            PlayerState.LEFT -> handleFacingLeft()
        }
    }

    override fun onStart() {
        seatingVisitors.clear()
    }

    private fun getSeatOffset(): Float {
        return spineActor.worldX - getBenchPosition().getValues()[0]
    }

    private fun getBenchPosition(): Point2D {
        return (getWaypoints().get(BENCH_NODE).getPosition())
    }

    private fun getLieOffset(human: HumanType): Float {
        // The human's SeatOffsets entry shifted 18 units right; getValue throws if the human has
        // no entry.
        return SeatOffsets.getOffsets().getValue(human).toFloat() + 18
    }

    private fun getHumanSeatX(human: HumanType): Float {
        return getBenchPosition().getValues()[0] + getLieOffset(human)
    }

    private fun pickAvailableHuman(): HumanType? {
        // A human qualifies when their bench event is active, the dog is right of their seat, and
        // they were not visited this run. Qualifying humans are picked with equal weight.
        if (spineActor.direction != PlayerState.LEFT) throw IllegalStateException("Check failed.")
        val candidates = ArrayList<Pair<Float, HumanType>>()
        if (eventBus.isActive("grandpa_bench")
            && spineActor.worldX > getHumanSeatX(HumanType.GRANDPA)
            && !seatingVisitors.contains(HumanType.GRANDPA)
        ) {
            candidates.add(1.0F to HumanType.GRANDPA)
        }
        if (eventBus.isActive("grandma_bench")
            && spineActor.worldX > getHumanSeatX(HumanType.GRANDMA)
            && !seatingVisitors.contains(HumanType.GRANDMA)
        ) {
            candidates.add(1.0F to HumanType.GRANDMA)
        }
        return WeightedRandom(candidates.toTypedArray()).pickOrNull()
    }

    private fun randomWalkDistance(): Int {
        // A walk of 50 to 249 units, signed by the facing direction.
        return getRandom().nextInt(50, 250) * PlayerState.sign(spineActor.direction)
    }
}
