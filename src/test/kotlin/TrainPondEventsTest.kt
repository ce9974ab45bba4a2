import app.event.EventBus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules under the train, the pond and the village's events. */
class TrainPondEventsTest {

    @Test
    fun `the train brakes to halt at its target x, and a tap stops it within 50 units`() {
        val v = Village()
        val train = v.landscape.train
        var furthest = train.x
        // State 0 is moving. The loop steps one 60 fps frame at a time so that the furthest x
        // reached while braking is sampled every frame.
        while (train.state == 0) {
            v.wait(1 / 60.0)
            furthest = maxOf(furthest, train.x)
        }
        assertEquals(3, train.state)
        assertEquals(960f, train.x)
        assertEquals(960f, furthest, 0.17f) // at most one frame of its creep speed beyond
        // 2460 units: 1.5 s speeding up to 0.15 units/ms, 14.9 s at speed, 1.5 s braking as hard.
        assertEquals(17.9, v.landscape.view.context.ticker.seconds, 0.05)
        // The extra 0.05 s beyond the wait leaves room for the ticker's fixed steps.
        v.wait(3.05)
        assertEquals(4, train.state) // its stop wait over
        v.wait(2.05)
        assertEquals(0, train.state) // on its way again after the short wait
        v.wait(4.0)
        val tappedAt = train.x
        // Tapping only at speed (above 0.1 units/ms) makes the 50-unit stop distance a measure of
        // a full-speed stop.
        assertTrue(train.vx > 0.1f, "at speed: ${train.vx}")
        v.run("tap=train")
        while (train.state == 0) v.wait(1 / 60.0)
        assertEquals(1, train.state)
        // The stop distance is measured from the x at the tap, with 3 units of slack.
        assertEquals(50f, train.x - tappedAt, 3f)
    }

    @Test
    fun `the pond's amplitude follows its curve of the wind, and its alpha the wind`() {
        val v = Village()
        // Only changes are traced, so the last matching line holds the current values.
        fun main() = v.lines("main sheet amplitude=").last().substringAfter("amplitude=")
        val expected = listOf( // wind to amplitude (curve 0.002, 0.004, 0.001 at 0, 10, 15, times 0.03) and alpha
            "5" to "0.000090 alpha=0.475", "12" to "0.000084 alpha=0.580", "15" to "0.000030 alpha=0.625",
            "30" to "0.000030 alpha=0.700", "-10" to "0.000120 alpha=0.400"
        )
        // The amplitude takes the wind's size on the curve. At 12: 0.004 + (0.001 − 0.004) × 2/5 =
        // 0.0028, × 0.03 = 0.000084. At −10 it uses 10, giving 0.000120. The alpha is 0.4 + 0.015
        // × wind, with the wind held to 0..20: at 30 that gives 0.700, at −10 it gives 0.400.
        for ((wind, values) in expected) {
            // The 0.1 s wait lets a tick update the sheets before the trace is read.
            v.run("wind=$wind", "wait=0.1")
            assertEquals(values, main(), wind)
        }
    }

    @Test
    fun `a persistent event stays on until cancelled, a plain one does not`() {
        val v = Village()
        val events = v.life.events
        val seen = ArrayList<String>()
        val listener = object : EventBus.Listener {
            override fun onEvent(event: Any?) {
                // Every firing reaches the listener, plain or persistent.
                seen += (event as EventBus.GameEvent).getType()
            }
        }
        events.subscribe("music_play", listener)
        v.run("event=music_play")
        // A plain event is delivered but does not stay active.
        assertFalse(events.isActive("music_play"))
        v.run("event=music_play:persistent")
        assertTrue(events.isActive("music_play"))
        assertEquals(listOf("music_play", "music_play"), seen)
        // The dog's music seat runs only while the music is on.
        v.run("scene=MusicSeatBehavior", "wait=6") // a howl within 0-5 s
        assertEquals(1, v.lines("script MusicSeatBehavior started").size)
        assertTrue(v.lines("dog track 0 queue idle/howls").isNotEmpty())
        assertEquals(0, v.lines("script MusicSeatBehavior finished").size)
        events.cancel("music_play")
        v.wait(10.0) // after its current wait and howl
        assertFalse(events.isActive("music_play"))
        assertEquals(1, v.lines("script MusicSeatBehavior finished").size)
        events.unsubscribe(listener)
        v.run("event=music_play")
        // After unsubscribing, the third firing is not seen, so the count stays at the two from
        // before.
        assertEquals(2, seen.size)
        // Grandpa's bench scene keeps "grandpa_bench" on while he sits, and ends it with the scene.
        val bench = Village().run("scene=GrandpaBench", "wait=20")
        assertTrue(bench.life.events.isActive("grandpa_bench"))
        // Rain ends the bench scene, as in VillageJobsTest 4, and the scene's end clears its
        // persistent event.
        bench.run("event=rain", "wait=30")
        assertEquals(1, bench.lines("grandpa script GrandpaBench finished").size)
        assertFalse(bench.life.events.isActive("grandpa_bench"))
    }
}
