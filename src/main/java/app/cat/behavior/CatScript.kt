package app.cat.behavior

/**
 * The cat behaviours name their base CatScript; it is the one cat script base, [ScriptCat].
 */
typealias CatScript = ScriptCat
