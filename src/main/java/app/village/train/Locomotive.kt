package app.village.train

/**
 * The head of a [Train]: the first van, attached with [Train.attachLocomotive].
 */
open class Locomotive(train: Train, vanLength: Float, vanHeight: Float) :
    Van(train, "locomotive", vanLength, vanHeight)
