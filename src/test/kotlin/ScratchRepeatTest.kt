import org.junit.jupiter.api.Test
class ScratchRepeatTest {
    @Test fun r() {
        val t = VillageJobsTest()
        repeat(15) { t.`6 the cat's idle cycle enters the level its events ask for and walks it`() }
    }
}
