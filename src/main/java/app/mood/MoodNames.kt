package app.mood

/** Names of grandpa's head (mood) animations; index 1 is the plain head. */
object MoodNames {
    /**
     * The order matters: the plain head must stay at index 1.
     */
    private val names = listOf("head/calm", "head/default", "head/happy", "head/sad", "head/sleepy")

    fun names(): List<String> = names
}
