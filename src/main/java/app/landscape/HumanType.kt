package app.landscape

/**
 * The humans of the village that the dog visits at the bench and that answer its interaction
 * requests.
 */
enum class HumanType {
    /**
     * SeatOffsets needs an entry for each constant, because getValue throws on a missing one.
     */
    GRANDPA,
    GRANDMA
}
