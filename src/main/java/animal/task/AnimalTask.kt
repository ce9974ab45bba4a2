package animal.task

import app.landscape.VillageActor
import kotlin.reflect.KClass

/**
 * A queued command of a [VillageActor]: attached and started by [VillageActor.switchCommand],
 * ticked every frame while it is the current command, and ended by [finish], after which the next
 * queued command runs (or the actor idles).
 *
 * Subclasses give their [name] (shown in traces), and do their work in [start] and [update].
 */
abstract class AnimalTask {
    private var owner: VillageActor? = null

    var isFinished = false
        private set

    /** The class the actor reports as its state while this task runs; the default means the task's own class. */
    open val stateClass: KClass<*>
        get() = AnimalTask::class

    /**
     * Attaching also clears isFinished, so a task attached again can run and finish once more.
     */
    fun attach(actor: VillageActor) {
        owner = actor
        isFinished = false
    }

    /** The actor that runs this task. */
    fun actor(): VillageActor = checkNotNull(owner) { "task ${this::class.simpleName} is not attached" }

    // ── Name (debug description) ───────────────────────────────────────────
    open val name: String
        get() = this::class.simpleName ?: "task"

    // ── Start ───────────────────────────────────────────────────────────────
    open fun start() {
    }

    // ── Per-frame update (dt in seconds) ────────────────────────────────────
    open fun update(dt: Float) {
    }

    // ── End ─────────────────────────────────────────────────────────────────
    /**
     * Ends the task. If it is the actor's current command, the next queued command starts, or the
     * actor idles when none is queued.
     */
    open fun finish() {
        // A second call does nothing: the end runs once, even when both start and update reach
        // finish.
        if (isFinished) return
        isFinished = true
        onEnd()
        val actor = owner ?: return
        // A task that is not the current command (a move run through setCommand, or one already
        // replaced) ends alone and does not advance the queue.
        if (actor.getCurrentCmd() !== this) return
        // The queue goes on before the actor would idle; an idle is switched in only when nothing
        // is queued.
        if (actor.commands.isNotEmpty()) actor.dequeueCommand() else actor.switchCommand(IdleAction())
    }

    open fun onEnd() {
    }

    // ── Helpers for task bodies ─────────────────────────────────────────────
    /** When the entry on [track] has completed (or there is none), runs [onEnd] and ends the task. */
    fun updateTrack(track: Int, dt: Float, onEnd: (() -> Unit)? = null) {
        val entry = actor().tracks[track]
        // No entry on the track counts as done, so a clip that failed to start does not hold the
        // task.
        if (entry == null || entry.isComplete) {
            onEnd?.invoke()
            finish()
        }
    }

    /** Ends the task once [done] returns true. */
    fun updateCountdown(dt: Float, done: () -> Boolean) {
        if (done()) finish()
    }

    override fun toString(): String = name
}
