import actor.bench.DogActor
import actor.bench.SpineScheduler
import animal.flags.ScriptAnimal
import app.cat.behavior.IdleActor
import app.character.ActorController
import app.character.GrandpaArtist
import app.village.walk.WalkLevel.LevelType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import velvirel.CarColors

/** One test a job, each run from the start as its arguments would run it. */
class VillageJobsTest {

    @Test
    fun `1 the village loads its actors, map, train, cars and pond`() {
        // The 0.1 s wait lets the first tick set each actor's default clip.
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
            // Each level's distance must equal its node's y exactly.
            assertEquals(life.waypoints.getNode(node).position.y, life.villageMap.getLevel(type).distance, type.name)
        }
        assertEquals(0, v.landscape.train.state)
        // The train starts moving (state 0), inside its left bound.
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
        // On the bench node he sits at x − 35 and grandma at x + 35, as in test 5.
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
        assertTrue(listOf(newYear.life.grandpaActor, newYear.life.grandmaActor, newYear.life.catActor).all { it.isVisible })
        assertEquals(1, newYear.lines("herb_1 hidden").size)
        assertEquals(0, newYear.lines("herb_1 shown").size)

        val plain = Village().run("wind=2", "wait=0.5") // one step that changes nothing
        val unknown = Village().run("shot=village_autumn", "wait=0.5")
        // Wind 2 is the starting wind (test 11). Lines from 0.01 s on leave out the load, so an
        // unknown shot must print exactly what a no-op step prints.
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
            // This takes words 1 and 3 of "t=… <actor> script <Name> started", e.g. "grandpa
            // FishingScene". The order of starts is checked.
            val started = v.lines(" started").map { it.split(' ').let { p -> "${p[1]} ${p[3]}" } }
            assertEquals(scripts, started, track)
            if (track == "summer") assertEquals(listOf("naked_flowers"), v.lines("grandpa skin").map { it.substringAfter("skin ") })
            // The autumn workout's season, set after the scene is made, dresses him for it.
            if (track == "autumn") assertEquals("naked_flowers", v.lines("grandpa skin").last().substringAfter("skin "))
            // Only autumn turns the sky effect on. Its intensity, distance and speed are the same
            // in every track.
            assertEquals(listOf(if (track == "autumn") "on" else "off", "intensity=0.16", "distance=250.0", "speed=0.5"),
                v.lines("sky effect").map { it.substringAfter("effect ") }, track)
        }
        // The winter jump starts on grandpa's controller when the 2.7 s timer ends.
        val winter = Village().run("track=winter", "wait=3")
        // The 0.02 s slack covers the fixed tick steps after the 2.7 s timer.
        assertEquals(2.72, Village.time(winter.lines("script JumpScene started").single()), 0.02)
    }

    @Test
    fun `4 grandpa's scenes run through his controller, rain sends some home`() {
        val scenes = mapOf(
            "FishingScene" to "fishing_start", "WinterFishingScene" to "winter_fishing/drill_hole",
            "GrandpaSki" to "ski/walk", "JumpScene" to "ski/jump", "GrandpaSwimming" to "swimming/jump_water",
            "GrandpaBench" to "bench/bench_sit", "BenchChickenScene" to "bench/bench_idle_feed_chicken",
            "GrandpaArtist" to "artist/start", "GrandpaShaman" to "schaman/dance", "GrandpaWander" to "mini_scene/",
            "GrandpaWell" to "well/take_water", "GrandpaPigSledding" to "sled/walk",
            "GrandpaWorkoutScene" to "fitness/workout_", "GrandpaSingleAnimation:sleigh/idle" to "sleigh/idle"
        )
        for ((scene, clip) in scenes) {
            val v = Village().run("scene=$scene", "wait=130") // the wanderer may walk his whole route first
            // Text after ':' is the scene's argument; the script is named by the part before it.
            val name = scene.substringBefore(':')
            assertEquals(listOf("ActorController", name), v.lines("grandpa script").filter { it.endsWith("started") }
                .map { it.split(' ')[3] }.take(2), scene)
            // This is a contains match, so "mini_scene/" and "fitness/workout_" accept any clip
            // with that prefix.
            assertTrue(v.lines("grandpa track 0 set $clip").isNotEmpty(), scene)
            // The fisherman walks in from the right and faces the pond as the scene sets (setDirection(2)).
            if (name == "FishingScene") assertEquals(2, v.life.grandpaActor.direction)
            // Each new ski route sets off at its own speed, so he reaches the route's end within half a minute.
            if (name == "GrandpaSki") assertTrue(Village.time(v.lines("grandpa script GrandpaSki finished").single()) < 30.0)
            // The walk back takes the clip the scene chooses for the move; the pause at the door idles.
            if (name == "GrandpaWell") for (anim in listOf("well/walk_full_bucket", "idle"))
                assertTrue(v.lines("grandpa track 0 set $anim", from = 1.0).isNotEmpty(), anim)
            assertEquals(v.lines("grandpa attach").size, v.lines("grandpa detach").size, scene) // props off at the end
        }
        // A cancelled or finished scene takes off its props, its listeners and its persistent events.
        val gone = Village().run("scene=GrandpaShaman", "wait=5", "scene=FishingScene", "wait=5", "scene=GrandpaSki",
            "wait=120", "event=beware_road@grandpa", "wait=1")
        // Each new scene replaces the last, so the shaman's buben comes off exactly once.
        assertEquals(1, gone.lines("grandpa detach buben").size)
        assertFalse(gone.life.events.isActive("fishing"))
        // By 130 s the ski scene is over. The beware_road event then moves nothing, as no listener
        // of his scenes is left.
        assertEquals(listOf<String>(), gone.lines("grandpa track", from = 130.0))
        for (scene in listOf("GrandpaBench", "GrandpaWander", "GrandpaSwimming", "BenchChickenScene")) {
            // Rain comes at 25 s, while each scene is still running.
            val v = Village().run("scene=$scene", "wait=25", "event=rain", "wait=30")
            val end = v.lines("grandpa script $scene finished").single() // long before its own end
            assertTrue(v.lines("grandpa track 0 set home_in/home_in", from = 25.0).isNotEmpty(), scene)
            assertEquals(1, v.lines("grandpa hidden", from = Village.time(end)).size, scene)
            assertEquals(1, v.life.grandpaActor.direction, scene) // he walked home, to the left, facing it
        }
        // Rain while the duck already faces the shore, or while he idles in the water: he comes ashore.
        for ((scene, rain, prefix) in listOf(Triple("GrandpaSwimming:true", 30, "duck"), Triple("GrandpaSwimming", 18, "swimming"))) {
            val v = Village().run("scene=$scene", "wait=$rain", "event=rain", "wait=30")
            assertTrue(v.lines("grandpa track 0 set $prefix/get_out_of_water", from = rain.toDouble()).isNotEmpty(), scene)
            assertEquals(1, v.lines("grandpa script GrandpaSwimming finished").size, scene)
        }
        // The cat's steal request while the fisherman is awake gets no answer, and he fishes on.
        for (scene in listOf("FishingScene", "WinterFishingScene")) {
            val v = Village().run("scene=$scene", "wait=25", "scene=FishingBehavior")
            // He must be awake before the cat asks, so this waits out fishing_sleep.
            while (v.life.events.isActive("fishing_sleep")) v.wait(0.5)
            v.run("event=interaction_request@cat", "wait=5")
            assertTrue(v.life.events.isActive("fishing"), scene)
        }
    }

    @Test
    fun `5 grandma sits on her bench, and a pair script drives her and grandpa there`() {
        val v = Village().run("scene=GrandmaBench", "wait=2", "scene=GrandpaBench", "wait=15")
        val grandma = v.life.grandmaActor
        val bench = v.life.waypoints.getNode(34).position
        // The 1-unit slack covers her walk to the seat.
        assertEquals(bench.x + 35f, grandma.worldX, 1f) // her seat
        assertTrue(v.lines("grandma track 0 set bench/sit").isNotEmpty())
        assertTrue(v.life.events.isActive("grandpa_bench"))
        v.wait(180.0)
        // A pair script (AFirstScript or BFirstScript, as she draws) drives the two of them.
        val hers = v.lines("grandma track 0 set bench/wake_").map { Village.time(it) }
        val his = v.lines("grandpa track 0 set bench/bench_sleep_reaction").map { Village.time(it) }
        val knitted = v.lines("grandma track 0 set bench/knit_finish").map { Village.time(it) }
        assertTrue(hers.isNotEmpty() || knitted.isNotEmpty())
        // AFirstScript: her four wake clips start with his four reactions, step by step.
        if (hers.isNotEmpty()) for (i in 0 until 4) assertEquals(hers[i], his[i], 0.05)
        // BFirstScript: she knits while he sleeps on; when she has finished, he wakes.
        if (knitted.isNotEmpty()) assertTrue(v.lines("grandpa track 0 set bench/bench_sleep_finish", from = knitted[0]).isNotEmpty())
        // The artist paints her; once he has finished, her answer to the cat no longer starts his pair script.
        val art = Village().run("scene=GrandmaBench", "wait=20", "scene=GrandpaArtist:1", "wait=1")
        // The artist is taken while he is still the controller's current script, so he can be
        // checked after he finishes.
        val artist = (art.life.grandpaActor.script as ActorController).getCurrentScript() as GrandpaArtist
        art.run("wait=70", "scene=IdleYawnBehavior", "wait=5")
        assertTrue(artist.isFinished && art.lines("cat track 0 set scene/grandma_pet/").isNotEmpty())
        // A finished artist keeps no controller.
        assertNull(artist.getController())
    }

    @Test
    fun `6 the cat's idle cycle takes it to the level its events ask for, and to the milk`() {
        // The event is made persistent before the track, so it is active when the cat chooses a
        // level.
        for ((event, level) in listOf("grandma_bench" to LevelType.BENCH, "fishing" to LevelType.TREE)) {
            val v = Village().run("event=$event:persistent", "track=winter")
            while (v.lines("cat script CatRoadScript started").isEmpty()) v.wait(0.5)
            val rested = Village.time(v.lines("cat script WinterBehavior finished").single())
            val road = Village.time(v.lines("cat script CatRoadScript started").single())
            assertTrue(road - rested in 25.0..35.0, "$rested $road") // the idle timer
            val script = (v.life.catActor.script as IdleActor).runningScript as ScriptAnimal
            assertEquals(level, script.level)
            // This brings the total to 80 s after load.
            v.wait(80.0 - road)
            assertTrue(v.lines("cat track 0 set walk/0", from = road).isNotEmpty())
            // Only the tree level (the fishing event) starts FishingBehavior.
            if (level == LevelType.TREE) assertEquals(1, v.lines("cat script FishingBehavior started").size)
        }
        // Grandma's milk: with the tray filled the cat goes to the bench level, to the saucer, and drinks.
        val milk = Village().run("track=autumn", "wait=30", "track=winter", "wait=45")
        assertEquals(1f, milk.life.getDrinkState().getMilkLevel())
        milk.wait(45.0)
        val drinking = milk.lines("cat script DrinkMilkBehavior started").single()
        assertTrue(milk.lines("cat track 0 set scene/drink_milk/", from = Village.time(drinking)).isNotEmpty())
        assertTrue(milk.life.getDrinkState().getMilkLevel() < 1f)
        milk.wait(60.0) // the drained saucer ends the drink with its end clip
        assertTrue(milk.lines("cat track 0 set scene/drink_milk/end", from = Village.time(drinking)).isNotEmpty())
        // Grandma's bench: she pets the visiting cat once, then it yawns beside her until it goes.
        val bench = Village().run("track=winter", "wait=6", "scene=GrandmaBench:1")
        repeat(400) { if (bench.lines("cat script IdleYawnBehavior finished").isEmpty()) bench.wait(1.0) }
        val gone = Village.time(bench.lines("cat script IdleYawnBehavior finished").first())
        // Only attaches before the cat leaves count: she pets it once.
        assertEquals(1, bench.lines("grandma attach cat to slot cat").count { Village.time(it) < gone })
        val petted = Village.time(bench.lines("grandma detach cat from slot cat").first())
        assertTrue(bench.lines("cat track 0 set idle/yawns_in_profile", from = petted).isNotEmpty())
    }

    @Test
    fun `7 the dog's scheduler brings it to the bench again and again, and it fetches`() {
        val v = Village().run("scene=SpineScheduler", "wait=300") // an entrance lasts 40 to 180 s
        val starts = v.lines("dog script BenchEntrance started").map { Village.time(it) }
        val ends = v.lines("dog script BenchEntrance finished").map { Village.time(it) }
        assertTrue(starts.size >= 2, starts.toString())
        assertTrue(starts[0] in 25.0..35.1, starts.toString())
        // The gap from one entrance's end to the next start is the scheduler's 25–35 s timer.
        assertTrue(starts[1] - ends[0] in 25.0..35.0, "$starts $ends")
        // It comes into view for each entrance and leaves it at each end.
        assertTrue(Village.time(v.lines("dog shown at", from = starts[1]).first()) < starts[1] + 1)
        // Each entrance that ended hid the dog once.
        assertEquals(ends.size, v.lines("dog hidden").size)
        // It comes in running and walks between the seats.
        assertTrue(v.lines("dog track 0 set walk/default").any { Village.time(it) in starts[0]..ends[0] })
        // Fetching with grandpa: the dog takes the stick, eats the sausage, gives the stick back;
        // its bench life (a script nested in the entrance) takes the events, the entrance does not.
        val fetch = Village().run("scene=CharacterController", "scene=BenchEntrance:5", "wait=4",
            "event=dog_fetch_start", "wait=8", "event=dog_fetch_sausage", "wait=8", "event=dog_fetch_finish", "wait=1")
        // The from times match the events sent at 4, 12 and 20 s, so each line is counted only
        // after its event.
        assertEquals(1, fetch.lines("dog attach stick to slot", from = 4.0).size)
        assertEquals(1, fetch.lines("dog track 0 set idle/eat_sausage", from = 12.0).size)
        assertEquals(1, fetch.lines("sausage hidden", from = 12.0).size)
        assertEquals(1, fetch.lines("dog detach stick from slot", from = 20.0).size)
        // A howl of two loops howls twice, the second after the first clip.
        val howl = Village().run("scene=DiggingBehavior", "wait=2")
        val digger = (howl.life.dogActor.script as SpineScheduler).runningScript as DogActor
        // A howl command of two loops.
        digger.switchCommand(digger.HowlCommand(2))
        howl.wait(10.0)
        val howls = howl.lines("sound play village/village_dog_howl").map { Village.time(it) }
        assertEquals(2, howls.size)
        assertTrue(howls[1] - howls[0] >= 3.2, howls.toString()) // idle/howls lasts 3.2 s
    }

    @Test
    fun `8 the cow grazes and is milked, the horse walks the far pasture`() {
        val summer = Village().run("track=summer", "wait=30")
        val cow = summer.life.cowActor
        val pasture = summer.life.waypoints.getNode(42).position
        // The cow grazes 150 units right of node 42, at its depth.
        assertEquals(pasture.x + 150f, cow.worldX)
        assertEquals(pasture.y, cow.worldZ)
        // Starting at 0.03 s leaves out the default clip set at load.
        val grazing = summer.lines("cow track 0 set", from = 0.03)
        assertTrue(grazing.size > 5 && grazing.all { it.contains(" pasture/") }, grazing.toString())

        val winter = Village().run("track=winter", "wait=25")
        val from = winter.lines("horse shown at x=").single().substringAfter("x=").substringBefore(' ').toFloat()
        assertEquals(600f, kotlin.math.abs(from - pasture.x), 1f) // it appears at one end of its walk
        // Its walk is mirrored about the pasture: appearing at P − 600, it ends near P + 600.
        assertEquals(pasture.x * 2 - from, winter.life.horseActor.worldX, 5f) // and walks to the other
        assertTrue(winter.lines("horse track 0 set pasture/").isNotEmpty())

        val autumn = Village().run("track=autumn", "wait=20")
        val grandma = autumn.lines("grandma track 0 set milk/").map { it.substringAfter("set ") }
        // The full sequence is required: three loops between start and end, then the pour.
        assertEquals(listOf("milk/start", "milk/loop", "milk/loop", "milk/loop", "milk/end", "milk/pour"), grandma)
        val cowClips = autumn.lines("cow track 0 set", from = 0.03).map { it.substringAfter("set ") }
        assertEquals("milk/stand", cowClips.first())
        assertTrue(cowClips.last().startsWith("pasture/"), cowClips.toString()) // milked, it chews
        assertTrue(autumn.life.getMilkTray().isFilled())
        assertTrue(autumn.life.events.isActive("milk_bowl"))
        assertEquals(1, autumn.lines("grandma track 0 set home_in/home_in").size) // she goes in
    }

    @Test
    fun `9 the train crosses with wheel knocks, a tap stops it and another starts it`() {
        val v = Village().wait(12.0)
        val train = v.landscape.train
        val volumes = v.lines("sound play train/wheel_knock.mp3").map { it.substringAfter("volume=").substringBefore(' ').toFloat() }
        // The knocks get louder as the train comes nearer.
        assertTrue(volumes.size >= 5 && volumes.last() > volumes.first(), volumes.toString()) // nearer, louder
        // The first tap stops the train (state 1, vx 0) and the second starts it again.
        v.run("tap=train").wait(2.0)
        assertEquals(1, train.state)
        assertEquals(0f, train.vx)
        v.run("tap=train").wait(1.0)
        assertEquals(0, train.state)
        assertTrue(train.vx > 0f)
        v.wait(60.0) // past its halt and out of the view
        assertEquals(1, v.lines("train exited").size)
        assertFalse(train.container.isVisible)
    }

    @Test
    fun `10 the cars pick their colours and sounds, the active taxi its light and checkers`() {
        val v = Village()
        // The colour is read as hex digits after '#' up to the next space. Each car part must be
        // traced exactly once.
        fun colour(part: String) = v.lines("$part colour #").single().substringAfter('#').substringBefore(' ').toInt(16)
        assertEquals(1, v.lines("MustangSymbol/sport hidden").size) // variant 1: the coupe body
        assertEquals(1, v.lines("MustangSymbol/coupe shown").size)
        // A village with seed 2 shows the sport body where seed 1 shows the coupe.
        assertEquals(1, Village(2).lines("MustangSymbol/sport shown").size) // the seed picks the body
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
            // Each " start x=" line opens a new list keyed by word 1, the car's name.
            if (line.contains(" start x=")) sounds[line.split(' ')[1]] = ArrayList()
            // A sound goes to the car that started last. The part before the first '-' is kept.
            if (line.contains("sound play car/")) sounds.values.last() += line.substringAfter("car/").substringBefore('-')
        }
        assertEquals(listOf("sport_revv", "car_people"), sounds["MustangSymbol"])
        val taxi = sounds.getValue("TaxiSymbol_active") // a driver's sound (or a people one among them), then people
        assertTrue(taxi.size == 2 && taxi[0] in listOf("taxi_driver", "car_people") && taxi[1] == "car_people", "$taxi")
        for (car in listOf("PobedaSymbol", "TaxiSymbol", "WvBugSymbol")) assertEquals(listOf("car_people"), sounds[car], car)
    }

    @Test
    fun `11 the pond's waves and alpha follow the wind, a frozen pond has none`() {
        val v = Village()
        fun last(sheet: String) = v.lines("$sheet amplitude=").last().substringAfter("amplitude=")
        // The reflection sheet waves 2.5 times as much as the main one; the wind is 2 at first.
        assertEquals(1, v.lines("reflects topReflection").size)
        // At wind 2: 0.002 + 0.002 × 2/10 = 0.0024, × 0.03 = 0.000072. Sheet 1 gets 2.5 × that,
        // 0.000180.
        assertEquals("0.000072 alpha=0.430", last("main sheet"))
        assertEquals("0.000180 alpha=0.430", last("sheet 1"))
        v.run("wind=10", "wait=0.1")
        assertEquals("0.000120 alpha=0.550", last("main sheet"))
        assertEquals("0.000300 alpha=0.550", last("sheet 1"))
        v.run("frozen=true", "wait=0.1")
        // Freezing zeroes the amplitude and leaves the alpha as it was.
        assertEquals("0.000000 alpha=0.550", last("main sheet"))
        assertEquals("0.000000 alpha=0.550", last("sheet 1"))
        v.run("frozen=false", "wait=0.1")
        assertEquals("0.000120 alpha=0.550", last("main sheet"))
    }
}
