// Stand-in for the host engine: the street part of the landscape, which holds the vehicles that
// drive along it (each vehicle draws into its own container inside the street's container).
package street

import rs.lib.mp.pixi.Container
import vehicle.VehicleActor
import view.LandscapeView

class StreetLife(val landscapeView: LandscapeView, val container: Container) {
    /** Puts a vehicle on the street: its container joins the street's container. */
    fun add(vehicle: VehicleActor) {
        container.addChild(vehicle.container)
    }
}
