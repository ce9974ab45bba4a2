import org.junit.jupiter.api.Test
class ScratchRepeatTest {
    @Test fun r() {
        val t = VillageJobsTest()
        repeat(12) { i -> println("REP $i"); t.`6 the cat's idle cycle enters the level its events ask for and walks it`(); t.`7 the dog's scheduler brings it to the bench again and again`() }
    }
}
