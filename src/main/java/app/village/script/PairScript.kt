package app.village.script

import animal.task.IdleAction
import app.landscape.VillageActor

/**
 * Base for a scripted scene between two actors: start() links them as partners and installs
 * thinkingA and thinkingB as their AI, and end() undoes that for whichever actor still runs this
 * script.
 */
abstract class PairScript(
    private val actorA: VillageActor,
    private val actorB: VillageActor,
    private val startNow: StartMode
) {

    enum class ZOrderMode { DEFAULT, A_FIRST, B_FIRST }

    private var zOrder: ZOrderMode = ZOrderMode.DEFAULT

    enum class StartMode { BOTH, A, B, NONE }

    protected open fun onEnd() {}

    fun getActorA() = actorA

    fun getActorB() = actorB

    // The AI installed by start(); end() releases these very functions, which the actors compare
    // by reference.
    private val aiA: (VillageActor) -> Unit = { actor -> thinkingA(actor) }
    private val aiB: (VillageActor) -> Unit = { actor -> thinkingB(actor) }

    /**
     * Called when either actor signals finish, so it may run more than once; each actor is
     * released only if releaseAI reports it still held this script's AI.
     */
    fun end() {
        // Runs the subclass hook before either actor is reset, so scene state can still be
        // restored first.
        onEnd()
        if (actorA.releaseAI(aiA)) {
            actorA.partners.remove(actorB)
            actorA.reset()
            // An inactive actor is reset but gets no new idle command.
            if (actorA.isActive) actorA.switchCommand(IdleAction())
        }
        if (actorB.releaseAI(aiB)) {
            actorB.partners.remove(actorA)
            actorB.reset()
            if (actorB.isActive) actorB.switchCommand(IdleAction())
        }
    }

    fun setZOrder(value: ZOrderMode) { zOrder = value }

    /**
     * Clearing partners first means an actor belongs to at most one pair after start.
     */
    fun start() {
        actorA.partners.clear()
        actorB.partners.clear()
        actorA.partners.add(actorB)
        actorB.partners.add(actorA)
        actorA.injectAI(aiA)
        actorB.injectAI(aiB)
        actorA.onFinishSignal.add { end() }
        actorB.onFinishSignal.add { end() }
        // Actors left out by startMode keep their current command and pick up the script AI later.
        when (startNow) {
            StartMode.BOTH -> {
                actorA.reset()
                actorB.reset()
                actorA.switchCommand(IdleAction())
                actorB.switchCommand(IdleAction())
            }

            StartMode.A -> {
                actorA.reset()
                actorA.switchCommand(IdleAction())
            }

            StartMode.B -> {
                actorB.reset()
                actorB.switchCommand(IdleAction())
            }

            StartMode.NONE -> {}
        }
    }

    // Keeps the two actors at least 0.01 apart in world Z, in the chosen order
    fun adjustZOrder() {
        when (zOrder) {
            ZOrderMode.A_FIRST ->
                if (actorB.body.worldZ - actorA.body.worldZ < 0.01f) {
                    val z = (actorA.body.worldZ + actorB.body.worldZ) / 2
                    actorA.body.worldZ = z - 0.005f
                    actorB.body.worldZ = z + 0.005f
                }

            ZOrderMode.B_FIRST ->
                if (actorA.body.worldZ - actorB.body.worldZ < 0.01f) {
                    val z = (actorA.body.worldZ + actorB.body.worldZ) / 2
                    actorA.body.worldZ = z + 0.005f
                    actorB.body.worldZ = z - 0.005f
                }

            ZOrderMode.DEFAULT -> {}
        }
    }

    abstract fun thinkingA(vA: VillageActor)

    abstract fun thinkingB(vB: VillageActor)

}
