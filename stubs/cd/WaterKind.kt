// Stand-in for the host engine: the kinds of water of its water module.
package cd

enum class WaterKind {
    POND
}
