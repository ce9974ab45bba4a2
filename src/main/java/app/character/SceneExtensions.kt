package app.character

import view.LandscapeContext

/** The landscape's context, where the scenes find the main thread. */
val BaseScene.stage: LandscapeContext
    get() = landscape.context
