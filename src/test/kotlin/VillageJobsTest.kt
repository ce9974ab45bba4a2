import app.village.walk.WalkLevel.LevelType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import velvirel.CarColors

/** One test a job of GAPS.md 5, each run from the start as its arguments would run it. */
class VillageJobsTest {

    @Test
    fun `1 the village loads its actors, map, train, cars and pond`() {
        val v = Village().wait(0.1)
        val life = v.life
        val defaults = mapOf(
            life.grandpaActor to "idle", life.grandmaActor to "idle", life.dogActor to "idle/lie_default",
            life.catActor to "sit/default", life.cowActor to "pasture/default", life.horseActor to "pasture/default",
            life.treeActor to "idle", life.snowmanActor to "idle"
        )
        for ((actor, anim) in defaults) {
            assertTrue(actor.isLoaded, actor.name)
            assertEquals(anim, actor.spineObject.state.getCurrent(0)?.animationName, actor.name)
        }
        // The four walk levels lie at the depths of their nodes: road 5, tree 8, bench 34, backyard 11.
        val depths = mapOf(LevelType.ROAD to 5, LevelType.TREE to 8, LevelType.BENCH to 34, LevelType.BACKYARD to 11)
        for ((type, node) in depths) {
            assertEquals(life.waypoints.getNode(node).position.y, life.villageMap.getLevel(type).distance, type.name)
        }
        assertEquals(0, v.landscape.train.state)
        assertTrue(v.landscape.train.x > v.landscape.train.leftBound)
        val cars = v.landscape.streetLife.container.children.map { it.name }
        assertEquals(listOf("MustangSymbol", "PobedaSymbol", "TaxiSymbol_active", "TaxiSymbol", "WvBugSymbol"), cars)
        assertTrue(v.landscape.pond.hasReflection)
        assertEquals(1, v.lines("pond_water/water_part main sheet installed").size)
    }

    @Test
    fun `2 shots pose the actors, an unknown shot does nothing`() {
        val summer = Village().run("shot=village_summer", "wait=0.5")
        val bench = summer.life.waypoints.getNode(34).position
        val grandpa = summer.life.grandpaActor
        assertTrue(grandpa.isVisible)
        assertEquals(bench.x - 35f, grandpa.worldX)
        assertEquals(bench.y + 65f, grandpa.worldZ)
        val sleep = grandpa.spineObject.state.getCurrent(0)!!
        assertEquals("bench/bench_sleep_start", sleep.animationName)
        assertEquals(2f, sleep.trackTime, 1e-4f) // held on frame 60 at 30 fps
        assertEquals(summer.life.waypoints.getNode(8).position.x, summer.life.catActor.worldX)
        assertEquals("idle/tree_idle", summer.life.catActor.spineObject.state.getCurrent(0)?.animationName)

        val newYear = Village().run("shot=village_new_year", "wait=0.5")
        assertEquals(0.25, newYear.landscape.context.model.light.level)
        assertFalse(newYear.life.treeActor.isVisible)
        assertEquals("idle/howls", newYear.life.dogActor.spineObject.state.getCurrent(0)?.animationName)
        assertEquals(1, newYear.lines("herb_1 hidden").size)
        assertEquals(0, newYear.lines("herb_1 shown").size)

        val plain = Village().run("wait=0.1", "wait=0.5")
        val unknown = Village().run("shot=village_autumn", "wait=0.5")
        assertEquals(plain.lines("", from = 0.01), unknown.lines("", from = 0.01))
    }

    @Test
    fun `3 tracks start the actors' scripts and set the sky effect`() {
        val expected = mapOf(
            "summer" to listOf("grandpa ActorController", "grandpa FishingScene", "grandma ActorController",
                "grandma IdleScript", "dog SpineScheduler", "dog SeatDefaultBehavior", "cow ScriptSequence", "cow FarGrazeScript"),
            "autumn" to listOf("grandpa ActorController", "grandpa GrandpaWorkoutScene", "cow ScriptSequence",
                "grandma ActorController", "grandma MilkScene", "cow CowMilking", "cat IdleActor", "cat YawnBehavior",
                "dog SpineScheduler", "dog DiggingBehavior"),
            "winter" to listOf("grandpa ActorController", "grandpa GrandpaSki", "grandma ActorController",
                "dog SpineScheduler", "dog RunInBehavior", "cat IdleActor", "cat WinterBehavior",
                "horse FarWalkScript", "horse FarWalkBehavior"),
            "spring" to listOf()
        )
        for ((track, scripts) in expected) {
            val v = Village().run("track=$track", "wait=1")
            val started = v.lines(" started").map { it.split(' ').let { p -> "${p[1]} ${p[3]}" } }
            assertEquals(scripts, started, track)
            assertEquals(listOf(if (track == "autumn") "on" else "off", "intensity=0.16", "distance=250.0", "speed=0.5"),
                v.lines("sky effect").map { it.substringAfter("effect ") }, track)
        }
        // The winter jump starts on grandpa's controller when the 2.7 s timer ends.
        val winter = Village().run("track=winter", "wait=3")
        assertEquals(2.72, Village.time(winter.lines("script JumpScene started").single()), 0.02)
    }

    @Test
    fun `9 the train crosses with wheel knocks, halts at its target and obeys taps`() {
        val v = Village().wait(16.0)
        val train = v.landscape.train
        assertEquals(0, train.state)
        val knocks = v.lines("sound play train/wheel_knock.mp3")
        assertTrue(knocks.size >= 6, knocks.toString())
        v.wait(3.0)
        assertEquals(3, train.state) // halted at the view's middle
        assertEquals(960f, train.x)
        v.wait(5.0)
        assertEquals(0, train.state) // on its way again after its waits
        assertTrue(train.vx > 0f)
        v.wait(3.0).run("tap=train").wait(3.0)
        assertEquals(1, train.state)
        assertEquals(0f, train.vx)
        v.run("tap=train").wait(1.0)
        assertEquals(0, train.state)
        assertTrue(train.vx > 0f)
    }

    @Test
    fun `10 the cars pick their colours and sounds, the active taxi its light and checkers`() {
        val v = Village()
        fun colour(part: String) = v.lines("$part colour #").single().substringAfter('#').substringBefore(' ').toInt(16)
        assertEquals(1, v.lines("MustangSymbol/sport hidden").size) // variant 1: the coupe body
        assertEquals(1, v.lines("MustangSymbol/coupe shown").size)
        assertTrue(colour("MustangSymbol/coupe") in CarColors.mustang())
        assertTrue(colour("PobedaSymbol/body") in CarColors.pobeda())
        assertTrue(colour("WvBugSymbol/body") in CarColors.bug())
        assertEquals(16760832, colour("TaxiSymbol_active/body"))
        assertEquals(1, v.lines("TaxiSymbol_active/taxi_light shown").size)
        assertEquals(1, v.lines("TaxiSymbol_active/checkers shown").size)
        assertTrue(colour("TaxiSymbol/body") in CarColors.taxi())
        assertEquals(1, v.lines("TaxiSymbol/taxi_light hidden").size)
        assertEquals(1, v.lines("TaxiSymbol/checkers hidden").size)
        // Each car, as it sets off, plays one of its own sounds (if it has any), then one of its people.
        val sounds = LinkedHashMap<String, MutableList<String>>()
        for (line in v.trace) {
            if (line.contains(" start x=")) sounds[line.split(' ')[1]] = ArrayList()
            if (line.contains("sound play car/")) sounds.values.last() += line.substringAfter("car/").substringBefore('-')
        }
        assertEquals(listOf("sport_revv", "car_people"), sounds["MustangSymbol"])
        assertEquals(listOf("taxi_driver", "car_people"), sounds["TaxiSymbol_active"])
        for (car in listOf("PobedaSymbol", "TaxiSymbol", "WvBugSymbol")) assertEquals(listOf("car_people"), sounds[car], car)
    }

    @Test
    fun `11 the pond's waves and alpha follow the wind, a frozen pond has none`() {
        val v = Village()
        fun last(sheet: String) = v.lines("$sheet amplitude=").last().substringAfter("amplitude=")
        assertEquals(1, v.lines("reflects topReflection").size)
        v.run("wind=10", "wait=0.1")
        assertEquals("0.000120 alpha=0.550", last("main sheet"))
        assertEquals("0.000300 alpha=0.550", last("sheet 1"))
        v.run("wind=15", "wait=0.1")
        assertEquals("0.000030 alpha=0.625", last("main sheet"))
        v.run("frozen=true", "wait=0.1")
        assertEquals("0.000000 alpha=0.625", last("main sheet"))
        assertEquals("0.000000 alpha=0.625", last("sheet 1"))
    }
}
