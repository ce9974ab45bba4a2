package app.landscape

import app.core.AppContext
import app.village.train.Locomotive
import app.village.train.Train
import app.village.train.Van
import rs.lib.mp.geom.Point2D
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PointerEvent
import street.StreetLife
import velvirel.MustangSymbol
import velvirel.PobedaSymbol
import velvirel.TaxiSymbol
import velvirel.WvBugSymbol
import view.Camera
import view.LandscapeContext
import view.LandscapeView
import view.Stage
import yo.lib.mp.gl.landscape.HerbRegistry
import yo.lib.mp.gl.landscape.SunLayer
import yo.lib.mp.gl.landscape.WorldCircle

/**
 * The village landscape, as the host loads it into a view: it builds the life part (the actors,
 * the path graph, the walk levels, the events), the train, the street with its cars and the pond.
 */
class VillageLandscape(val view: LandscapeView) {

    val context: LandscapeContext
        get() = view.context

    /** Projects world positions (x, z) to the screen. */
    val projector: Camera
        get() = view.camera

    val stage: Stage
        get() = context.stage

    val sunLayer: SunLayer = SunLayer()

    val herbRegistry: HerbRegistry = HerbRegistry()

    val worldCircle: WorldCircle = WorldCircle()

    @get:JvmName("lifePartRef")
    val lifePart: LifePart

    fun getLifePart(): LifePart = lifePart

    /** The shots and tracks of the village. */
    val shots: VillageShots

    /**
     * Runs before the train, street and pond properties below are initialised, since Kotlin
     * initialises in declaration order; LifePart gets this landscape before those exist.
     */
    init {
        // Registers herb_0 to herb_4.
        for (i in 0 until HERB_COLUMNS) {
            herbRegistry.add("herb_$i")
        }
        // The village's world: depths from about 150 (the bottom of the view) to 2500 units.
        view.camera.height = CAMERA_HEIGHT
        lifePart = LifePart(this)
        shots = VillageShots(lifePart)
    }

    /** The train that crosses the view behind the village, halting at it on its way. */
    val train: Train = Train(view, "passenger")

    /** The street, with its cars. */
    val streetLife: StreetLife = StreetLife(view, Container())

    /** The pond, under the layer it reflects. */
    val pond: PondWater = PondWater()

    /**
     * Runs after lifePart, train, streetLife and pond all exist, because it adds their containers
     * to lifePart's container.
     */
    init {
        val scale = train.landscapeVectorScale
        train.container.name = "train"
        // Sizes are multiplied by the train's vector scale; for example, a scale of 2 gives a 600
        // by 180 locomotive.
        train.attachLocomotive(Locomotive(train, 300 * scale, 90 * scale))
        for (i in 1..TRAIN_VANS) {
            train.addVan(Van(train, "van$i", 260 * scale, 80 * scale))
        }
        train.container.y = TRAIN_Y
        // The train starts at its left bound and heads for the middle of the view.
        train.x = train.leftBound
        train.setTargetX(view.viewWidth * 0.5f)
        // Containers go into lifePart's container in this order: train, then street, then pond
        // layer; reordering changes how they stack.
        lifePart.container.addChild(train.container)
        train.start()

        streetLife.container.name = "street"
        lifePart.container.addChild(streetLife.container)
        val activeTaxi = TaxiSymbol(streetLife)
        // One taxi is marked active and named so it can be found by name; the second TaxiSymbol
        // keeps its defaults.
        activeTaxi.taxiActive = true
        activeTaxi.container.name = "TaxiSymbol_active"
        val mustang = MustangSymbol(streetLife)
        // Variant 0 or 1, drawn from the app's random source.
        mustang.variant = AppContext.random.nextInt(2)
        val cars = listOf(mustang, PobedaSymbol(streetLife), activeTaxi, TaxiSymbol(streetLife), WvBugSymbol(streetLife))
        for ((i, car) in cars.withIndex()) {
            // Even list positions get direction 2 and odd ones get 1, so the order is mustang 2,
            // Pobeda 1, active taxi 2, taxi 1, bug 2.
            car.direction = if (i % 2 == 0) 2 else 1
            streetLife.add(car)
            car.start()
        }

        val pondLayer = Container()
        pondLayer.name = "pond"
        val reflection = Container()
        reflection.name = "topReflection"
        // The reflection sits inside the pond layer before the pond attaches to that layer.
        pondLayer.addChild(reflection)
        lifePart.container.addChild(pondLayer)
        pond.attach(view, pondLayer)
    }

    /** A tap on the train's locomotive, as the host hands it on. */
    fun tapTrain() {
        // Throws IllegalStateException when no locomotive is attached.
        val locomotive = checkNotNull(train.locomotive)
        // Taps the locomotive's middle, half its length along and half its height above the rail;
        // for example, 300 by 90 gives local (150, -45).
        val p = locomotive.localToGlobal(Point2D(locomotive.vanLength / 2, -locomotive.vanHeight / 2))
        train.tap(PointerEvent(p.x, p.y))
    }

    /** Puts the pond under ice, or frees it. */
    fun setFrozen(value: Boolean) {
        pond.frozen = value
    }

    companion object {
        /** The deepest z the actors in front of the pond bank walk to. */
        const val maxWalkZ: Float = 600f

        private const val HERB_COLUMNS = 5

        private const val CAMERA_HEIGHT = 100f

        private const val TRAIN_VANS = 4

        /** The screen y of the train's rails. */
        private const val TRAIN_Y = 300f
    }
}
