package app.character

import app.event.EventBus
import app.landscape.VillageActor
import view.LandscapeContext

// The scenes reach their display actor's place and visibility through themselves, and their tasks
// through the task's actor (the scene); these hand on to the display actor.

var VillageActor.worldX: Float
    get() = spineActor.worldX
    set(value) {
        spineActor.worldX = value
    }

var VillageActor.worldY: Float
    get() = spineActor.worldY
    set(value) {
        spineActor.worldY = value
    }

var VillageActor.worldZ: Float
    get() = spineActor.worldZ
    set(value) {
        spineActor.worldZ = value
    }

var VillageActor.visible: Boolean
    get() = spineActor.visible
    set(value) {
        spineActor.visible = value
    }

val VillageActor.distanceMeters: Float
    get() = spineActor.distanceMeters

/** The landscape's context, where the scenes find the main thread. */
val BaseScene.stage: LandscapeContext
    get() = landscape.context

fun EventBus.GameEvent.getType(): String = type

fun EventBus.GameEvent.getActor(): VillageActor? = actor
