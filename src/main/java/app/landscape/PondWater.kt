/*
 * Builds a pond water surface whose waves and transparency follow the model's wind speed.
 * createSheets sizes the surface from DEFAULT_RECT and pixelRatio and installs the main wave
 * sheet. When hasReflection is set, it also adds a narrower reflection sheet. updateMainSheet and
 * updateSheet derive amplitude and alpha from wind. doAttach links a sibling node hashed as
 * "topReflection" when one exists.
 */
package app.landscape

import cd.WaterKind
import cd.WaterPart
import cd.WaterSheet
import dc.Engine
import app.math.Constants
import n7.Curve
import n7.CurvePoint
import rs.lib.mp.pixi.Rectangle
import v5.NameHasher
import kotlin.math.abs

class PondWater : WaterPart("pond_water/water_part") {
    /**
     * Wind speed to amplitude points: the value rises from 0.002 at 0 to 0.004 at 10, then drops
     * to 0.001 at 15.
     */
    private val amplitudeCurve = Curve(arrayOf(
        CurvePoint(0f, 0.002f),
        CurvePoint(10f, 0.004f),
        CurvePoint(15f, 0.001f))
    )

    init {
        setKind(WaterKind.POND)
    }


    private fun computeAlpha(): Float {
        return Constants.map(model.windSpeed,
            0f, 20f, 0.4f, 0.7f)
    }

    /**
     * A frozen pond gets no waves. Negative wind uses its magnitude, so -10 and 10 both give curve
     * value 0.004 and amplitude 0.004 * 0.03 = 0.00012.
     */
    private fun computeWaveAmplitude(): Float {
        val speed = model.windSpeed
        if (isFrozen()) return 0.0f
        val curveValue = amplitudeCurve.valueAt(abs(speed))
        return curveValue * 0.03f
    }

    override fun createSheets() {
        val scale = pixelRatio
        val rect = DEFAULT_RECT
        // With pixelRatio 2, the default 330 by 40 rectangle becomes 660 by 80.
        val scaled = Rectangle((rect.x * scale), (rect.y * scale), (rect.width * scale), (rect.height * scale))
        surface.setBounds(scaled)
        setYRange(1040f, 1140f)

        val renderer = Engine.get().renderer
        val texture = renderer.resources.waterTexture
        val arrangement = WaterSheet(texture)
        surface.installSheet(arrangement)
        arrangement.setStep((5 * scale))
        arrangement.interval = 1800L
        arrangement.waveLength = 120f
        arrangement.setAngle(120f)
        arrangement.setHeight((210 * 1f * scale))
        arrangement.setX((165 * 1f * scale))
        arrangement.setWidth((330 * 1f * scale))
        arrangement.setMinY(300f)
        arrangement.setMaxY(920f)

        if (hasReflection) {
            val reflection = createReflection(arrangement)
            reflection.setWidth((40 * 1f * scale))
            reflection.setMaxY(920f)
            reflection.waveLength = 20f
            surface.addSheet(reflection)
        }
    }

    override fun updateSheet(msheet: WaterSheet) {
        // Gives the passed sheet 2.5 times the main amplitude, so 0.00012 becomes 0.0003.
        msheet.setAmplitude(computeWaveAmplitude() * 2.5f)
        msheet.setAlpha(computeAlpha())
    }

    override fun updateMainSheet() {
        val waves = checkNotNull(surface.sheet)
        waves.setAmplitude(computeWaveAmplitude())
        waves.setAlpha(computeAlpha())
    }

    override fun doAttach() {
        super.doAttach()
        // Throws if there is no content yet. The lookup searches the content's parent, so only the
        // stage's siblings can match.
        val stage = checkNotNull(content)
        val spaceLayer = stage.requireParent()
        val reflection = spaceLayer.getChildren().stream().filter { child -> child.nameHash == NameHasher.hash("topReflection") }.findFirst().orElse(null)
        // Without a matching sibling, no reflection is set and the reflection Y stays untouched.
        if (reflection != null) {
            surface.setReflection(reflection)
            setReflectionY(1140f)
        }
    }

    companion object {
        private val DEFAULT_RECT = Rectangle(0f, 0f, 330f, 40f)
    }
}
