package app.util

/** Builds numbered names: a prefix followed by each number from start on. */
object NameGenerator {
    /**
     * For example, prefix "van", count 3 and start 1 give van1, van2, van3.
     */
    fun makeSequence(prefix: String, count: Int, start: Int): List<String> =
        List(count) { i -> prefix + (start + i) }
}
