// Stand-in for the host engine: the base of a vehicle that drives across the view (its position,
// speed and acceleration, state, direction, bounds, pointer events and ticks; subclasses move it).
package vehicle

import host.Trace
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PointerEvent
import view.LandscapeView

open class VehicleActor(val landscapeView: LandscapeView, val container: Container) {
    /** Screen x of the vehicle's origin, in pixels. */
    var x: Float = 0f
        set(value) {
            field = value
            container.x = value
        }

    /** Speed, in pixels per millisecond. */
    var vx: Float = 0f

    /** Acceleration, in pixels per millisecond squared. */
    var ax: Float = 0f
    var initialAx: Float = 0f

    /** The speed the vehicle moves toward; NaN while none is set. */
    var targetVx: Float = Float.NaN

    /** Landscape vector units to pixels. */
    val landscapeVectorScale: Float
        get() = landscapeView.pixelRatio

    /** The cruising speed that start() aims for. */
    var targetSpeed: Float = 0.15f * landscapeVectorScale

    var flipX: Boolean = false

    /** How far beyond each edge of the view the track runs. */
    var trackMargin: Float = 0f

    /** The distance beyond the view over which the vehicle is heard. */
    val soundRange: Float
        get() = trackMargin

    val leftBound: Float
        get() = -trackMargin

    val rightBound: Float
        get() = landscapeView.viewWidth + trackMargin

    /** 1 moves to the left, 2 to the right. */
    open var direction: Int = 2

    val directionSign: Int
        get() = if (direction == 1) -1 else 1

    /** 0 while on its way; subclasses use other values for their stops. */
    open var state: Int = -1
        set(value) {
            if (field != value) Trace.line(traceName, "state $value")
            field = value
        }

    private var interactive = false
    private var ticking = false
    private val onTick: (Long) -> Unit = { delta -> tick(delta) }

    private val traceName: String
        get() = container.name ?: javaClass.simpleName

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    /** A tap on the vehicle, as the host hands it on. */
    fun tap(e: PointerEvent) {
        if (!interactive) return
        Trace.line(traceName, "tap")
        doTap(e)
    }

    protected open fun doTap(e: PointerEvent) {
    }

    protected open fun doMotion(e: PointerEvent) {
    }

    /** Sets the vehicle on its way; it is shown and ticked by the view's ticker. */
    open fun start() {
        state = 0
        container.isVisible = true
        Trace.line(traceName, "start x=%.1f direction=$direction".format(java.util.Locale.ROOT, x))
        if (!ticking) {
            ticking = true
            landscapeView.context.ticker.add(onTick)
        }
    }

    /** One step of the given milliseconds. */
    open fun tick(deltaTime: Long) {
    }

    /** The vehicle has left the view: it is hidden and no longer ticked. */
    fun exited() {
        if (ticking) {
            ticking = false
            landscapeView.context.ticker.remove(onTick)
        }
        container.isVisible = false
        Trace.line(traceName, "exited")
        onHidden()
    }

    protected open fun onHidden() {
    }
}
