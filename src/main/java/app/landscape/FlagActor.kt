package app.landscape

import view.LandscapeView
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** A flag stuck in the ground of the landscape: a turning point of an animal's course. */
class FlagActor(view: LandscapeView) : LandscapeActor(view)
