/*
 * Turns maneuver data into white CarIcon bitmaps by three routes. icon() strokes a registry glyph
 * through render(), or falls back to a font codepoint through renderCodepoint(). levelIcon()
 * rasterizes level strokes through renderLevel(). All three share one HashMap whose keys are kept
 * apart by prefix, so clear() empties them together. The typeface is fetched through the
 * materialFont lambda only on the first codepoint request, while the companion renderers hold no
 * state and can be called without an instance.
 */
package com.velvenix.liveev.car

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat
import com.velvenix.liveev.car.glyphs.CarGlyph
import com.velvenix.liveev.car.glyphs.CarGlyphSeg
import com.velvenix.liveev.car.glyphs.CarManeuverGlyphs
import com.velvenix.liveev.navmap.NavJunctionLevelGlyph

/**
 * Renders a maneuver [CarGlyph] (from the shared CarManeuverGlyphs registry) into
 * a [CarIcon] by Canvas-stroking the road paths, with a linear gradient fade where
 * the glyph data carries one, then compositing the glyph's turn arrowheads on top.
 * Without a known glyph, a Material icon-font codepoint is rendered instead.
 *
 * Icons are cached by glyph id, codepoint or level key.
 */
internal class CarManeuverIcons(
    private val materialFont: () -> Typeface? = { null },
) {
    private val cache = HashMap<String, CarIcon>()
    private var font: Typeface? = null
    // Needed because font being null cannot tell "not tried yet" from "tried and got nothing".
    private var fontLoaded = false

    fun icon(glyphId: String?, codepoint: Int? = null): CarIcon? {
        // Lookup and cache both use this normalized form, so " turn_left " and "TURN_LEFT" resolve
        // to the same entry.
        val id = glyphId?.trim()?.uppercase()
        if (id != null) {
            cache[id]?.let { return it }
            // An id missing from the registry is not cached, and control falls through to the
            // codepoint path.
            val glyph = CarManeuverGlyphs.all[id]
            if (glyph != null) {
                val built = CarIcon.Builder(
                    IconCompat.createWithBitmap(render(glyph, SIZE_PX)),
                ).build()
                cache[id] = built
                return built
            }
        }
        // A null, zero or negative codepoint yields no icon, so icon("UNKNOWN", 0) returns null.
        val cp = codepoint?.takeIf { it > 0 } ?: return null
        val cpKey = "cp:$cp"
        cache[cpKey]?.let { return it }
        // The font is loaded once; a failed load is not retried.
        if (!fontLoaded) {
            fontLoaded = true
            font = runCatching { materialFont() }.getOrNull()
        }
        // Once the load flag is set and the typeface is null, every codepoint request returns null
        // here without caching anything.
        val materialFont = font ?: return null
        val built = CarIcon.Builder(
            IconCompat.createWithBitmap(renderCodepoint(materialFont, cp, SIZE_PX)),
        ).build()
        cache[cpKey] = built
        return built
    }

    /**
     * The level-change glyph, from the shared [NavJunctionLevelGlyph] stroke
     * geometry (white strokes). One icon per glyph key (level × lean direction);
     * levels without strokes have no glyph.
     */
    fun levelIcon(level: String?, lean: String = "right"): CarIcon? {
        // A null level or one with no strokes returns before any key is built or the cache is
        // touched.
        val glyphLevel = level?.takeIf { NavJunctionLevelGlyph.strokes(it).isNotEmpty() } ?: return null
        val key = NavJunctionLevelGlyph.key(glyphLevel, lean)
        // The "level:" prefix keeps these entries from colliding with bare glyph ids and "cp:"
        // entries in the shared map.
        val cacheKey = "level:$key"
        cache[cacheKey]?.let { return it }
        val built = CarIcon.Builder(
            IconCompat.createWithBitmap(renderLevel(key, LEVEL_SIZE_PX)),
        ).build()
        cache[cacheKey] = built
        return built
    }

    // The typeface and its load flag survive, so clearing never triggers another font fetch.
    fun clear() {
        cache.clear()
    }

    companion object {
        const val MATERIAL_FONT_ASSET = "flutter_assets/fonts/MaterialIcons-Regular.otf"
        private const val COLOR = Color.WHITE
        const val SIZE_PX = 256
        // Level glyphs are strokes on a 16×16 grid, scaled up to this size.
        const val LEVEL_SIZE_PX = 64
        private const val CODEPOINT_SCALE = 0.86f

        /**
         * Rasterize a level glyph (key from [NavJunctionLevelGlyph]) as white
         * round-capped strokes over the shared stroke geometry.
         */
        fun renderLevel(glyphKey: String, sizePx: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Maps the 16-unit grid onto sizePx and scales stroke widths along with it; at
            // LEVEL_SIZE_PX 64 the scale is 4, so a width of 1.5 draws 6 px wide.
            val scale = sizePx / 16f
            canvas.scale(scale, scale)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                color = COLOR
            }
            for (stroke in NavJunctionLevelGlyph.strokesForKey(glyphKey)) {
                val points = stroke.points
                val path = Path()
                // Each stroke must hold at least one x,y pair, because the first two values are
                // read unguarded; an odd trailing value is skipped by the index + 1 < size bound.
                path.moveTo(points[0], points[1])
                var index = 2
                while (index + 1 < points.size) {
                    path.lineTo(points[index], points[index + 1])
                    index += 2
                }
                paint.strokeWidth = stroke.width
                canvas.drawPath(path, paint)
            }
            return bitmap
        }

        /**
         * Rasterize the fallback: a Material glyph (icons-font codepoint)
         * centered on a transparent square.
         */
        fun renderCodepoint(typeface: Typeface, codepoint: Int, sizePx: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                color = COLOR
                // A 256 px square gives textSize 256 × 0.86, about 220.
                textSize = sizePx * CODEPOINT_SCALE
                textAlign = Paint.Align.CENTER
            }
            val glyph = String(Character.toChars(codepoint))
            val bounds = Rect()
            paint.getTextBounds(glyph, 0, glyph.length, bounds)
            val centerX = sizePx / 2f
            // Text is drawn on its baseline, so subtracting the bounds' vertical center centers
            // the ink. Bounds top -180 and bottom 20 give exactCenterY -80 and a baseline at 128 +
            // 80 = 208.
            val centerY = sizePx / 2f - bounds.exactCenterY()
            canvas.drawText(glyph, centerX, centerY, paint)
            return bitmap
        }

        fun render(glyph: CarGlyph, sizePx: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Glyph coordinates are on a 100-unit grid; at SIZE_PX 256 the scale is 2.56, which
            // also turns the 10-unit stroke width into 25.6 px.
            val scale = sizePx / 100f
            canvas.scale(scale, scale)

            // Strokes in data order. A gradient stroke is painted alone with a
            // linear shader across its alphas; consecutive solid strokes of the
            // same alpha are batched into one path.
            var index = 0
            while (index < glyph.strokes.size) {
                val first = glyph.strokes[index]
                val gradient = first.gradient
                if (gradient != null) {
                    // Alpha 1.0 leaves the opacity to the shader's two colors. Butt caps end at
                    // the path's endpoints instead of reaching half a stroke width beyond them.
                    val paint = strokePaint(alpha = 1.0, butt = true)
                    paint.shader = LinearGradient(
                        gradient.x0.toFloat(), gradient.y0.toFloat(),
                        gradient.x1.toFloat(), gradient.y1.toFloat(),
                        colorWithAlpha(gradient.alpha0), colorWithAlpha(gradient.alpha1),
                        Shader.TileMode.CLAMP,
                    )
                    canvas.drawPath(pathOf(first.segments), paint)
                    index++
                    continue
                }
                val alpha = first.alpha
                // One drawPath over the merged path paints overlapping areas once, so where two
                // translucent strokes of the same alpha cross, the crossing is not darkened twice.
                val combined = Path()
                // The first stroke always meets this condition, so each outer pass advances index
                // at least once and the loop ends.
                while (index < glyph.strokes.size &&
                    glyph.strokes[index].gradient == null &&
                    glyph.strokes[index].alpha == alpha
                ) {
                    combined.addPath(pathOf(glyph.strokes[index].segments))
                    index++
                }
                canvas.drawPath(combined, strokePaint(alpha, butt = false))
            }

            // Arrowheads: the shared chevron path rotated and translated per head.
            val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = COLOR
            }
            // Built once per render and copied for each head, because transform changes the path
            // it is called on.
            val base = pathOf(CarManeuverGlyphs.chevronHead)
            for (head in glyph.heads) {
                val clone = Path(base)
                val matrix = Matrix()
                // Rotating before translating turns the chevron about its own origin and then
                // moves it to (head.x, head.y). Swapping the two calls would swing it around the
                // canvas origin instead.
                matrix.postRotate(head.rotationDegrees.toFloat())
                matrix.postTranslate(head.x.toFloat(), head.y.toFloat())
                clone.transform(matrix)
                canvas.drawPath(clone, headPaint)
            }
            return bitmap
        }

        private fun colorWithAlpha(alpha: Double): Int {
            // The clamped alpha is scaled to 0..255 and shifted into the top byte with RGB fixed
            // at white; 0.5 gives 127 (0x7F) and the color 0x7FFFFFFF.
            val a = (alpha.coerceIn(0.0, 1.0) * 255).toInt().shl(24)
            return a or 0x00FFFFFF
        }

        private fun strokePaint(alpha: Double, butt: Boolean): Paint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 10f
                strokeCap = if (butt) Paint.Cap.BUTT else Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                color = colorWithAlpha(alpha)
            }

        private fun pathOf(segments: List<CarGlyphSeg>): Path {
            val path = Path()
            for (seg in segments) {
                when (seg) {
                    is CarGlyphSeg.M -> path.moveTo(seg.x.toFloat(), seg.y.toFloat())
                    is CarGlyphSeg.L -> path.lineTo(seg.x.toFloat(), seg.y.toFloat())
                    is CarGlyphSeg.Q -> path.quadTo(seg.cx.toFloat(), seg.cy.toFloat(), seg.x.toFloat(), seg.y.toFloat())
                    is CarGlyphSeg.A -> path.arcTo(
                        RectF(
                            (seg.cx - seg.radius).toFloat(), (seg.cy - seg.radius).toFloat(),
                            (seg.cx + seg.radius).toFloat(), (seg.cy + seg.radius).toFloat(),
                        ),
                        seg.startDegrees.toFloat(), seg.sweepDegrees.toFloat(), false,
                    )
                    CarGlyphSeg.Z -> path.close()
                }
            }
            return path
        }
    }
}
