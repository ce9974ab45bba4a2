package app.config

/**
 * Settings of the village program. The start may change them before the landscape is made.
 */
object GameConfig {
    /**
     * These are plain fields: a change is seen only where the code reads them afterwards.
     */
    var isDebug: Boolean = false

    var isVerbose: Boolean = false

    var isUnitTest: Boolean = false

    var testMode: Boolean = false

    var isStory: Boolean = false

    /** The scale of the actors' skeletons and of their animation speed. */
    var actorScale: Float = 1f
}
