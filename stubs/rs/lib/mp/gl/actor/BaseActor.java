// Stand-in for the host engine: the base of its actors (a named display container).
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.Container;

public class BaseActor extends Container {
}
