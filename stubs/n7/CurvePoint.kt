// Stand-in for the host engine: one point (x, value) of a curve.
package n7

class CurvePoint(val x: Float, val y: Float)
