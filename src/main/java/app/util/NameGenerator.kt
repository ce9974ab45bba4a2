package app.util

/** Builds numbered names: a prefix followed by each number from start on. */
object NameGenerator {
    fun generate(prefix: String, count: Int, start: Int): List<String> =
        List(count) { i -> prefix + (start + i) }

    fun makeSequence(prefix: String, count: Int, start: Int): List<String> = generate(prefix, count, start)
}
