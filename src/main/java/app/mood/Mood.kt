package app.mood

import app.core.AppContext
import kotlin.random.Random

/**
 * Grandpa's state of mind, owned by his controller: how lively he is (intensity, randomness),
 * how tired and how happy, whether it rains and what he wears for sport. The scenes read it to
 * choose loop counts, waits, skins and whether to pause before leaving home.
 */
class Mood(random: Random = AppContext.random) {

    /** What grandpa wears for sport. */
    enum class MoodType { NAKED, HEADBAND, WINTER_HAT }

    /**
     * All five levels are drawn from 0..1 in this order, so the same random source state gives the
     * same mood.
     */
    private var intensity: Float = random.nextFloat()
    private var randomness: Float = random.nextFloat()
    private var tiredness: Float = random.nextFloat()
    private var happiness: Float = random.nextFloat()
    private var temperature: Float = random.nextFloat()

    /** Set while it rains: grandpa runs out instead of walking. */
    var isRainy: Boolean = false

    /**
     * Drawn after the five levels; each type is equally likely.
     */
    var type: MoodType = MoodType.values()[random.nextInt(MoodType.values().size)]

    /** 0..1: how many loops a scene plays. */
    fun getIntensity(): Float = intensity

    /** 0..1: how much the waits vary. */
    fun getRandomness(): Float = randomness

    /** 0..1: slows the mini scenes down. */
    fun getTiredness(): Float = tiredness

    fun addHappiness(value: Float) {
        // Happiness stays within 0..1; adding 0.3 to 0.9 gives 1.
        happiness = (happiness + value).coerceIn(0f, 1f)
    }

    /** A calm grandpa lingers at the door before walking out. */
    val isCalm: Boolean get() = intensity < 0.5f

    val isHappy: Boolean get() = happiness > 0.5f

    /** A lazy grandpa pauses before leaving home for a workout. */
    fun isLazy(): Boolean = tiredness > 0.5f

    /**
     * A sleepy mood is always lazy too, since 0.7 is above 0.5.
     */
    fun isSleepy(): Boolean = tiredness > 0.7f

    fun isHot(): Boolean = temperature > 0.6f
}
