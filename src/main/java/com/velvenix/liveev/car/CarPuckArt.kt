package com.velvenix.liveev.car

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Still art for the car "You" puck: a white dot with a fading, north-up heading wedge, rendered
 * as a PNG.
 */
object CarPuckArt {
    /** Logical art size; the PNG is rendered at [PIXEL_RATIO]-x density so it lands crisp. */
    const val LOGICAL_SIZE = 128f
    const val PIXEL_RATIO = 3f

    private const val WEDGE_COLOR = 0xFF1A8CFF.toInt()

    /** Style-scoped image id. */
    fun iconKey(dark: Boolean) = "user-ring-$dark"

    /** PNG bytes of the puck art. */
    fun renderPng(): ByteArray {
        // 128 × 3 = 384 pixels per side.
        val px = (LOGICAL_SIZE * PIXEL_RATIO).toInt()
        val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // After this scale, paint draws in 128-unit logical coordinates.
        canvas.scale(PIXEL_RATIO, PIXEL_RATIO)
        paint(canvas)
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        // The bytes are already in stream, so the bitmap can be freed before returning.
        bitmap.recycle()
        return stream.toByteArray()
    }

    private fun paint(canvas: Canvas) {
        // Heading wedge from the dot's edges up to the top, fading out towards its tip.
        val tip = max(2f, -54f)
        val path = Path().apply {
            // 49.5 and 78.5 are 64 ∓ 14.5, the dot's radius, so the wedge starts at the dot's
            // sides.
            moveTo(49.5f, LOGICAL_SIZE / 2f)
            lineTo(6f, tip)
            lineTo(122f, tip)
            lineTo(78.5f, LOGICAL_SIZE / 2f)
            close()
        }
        val wedge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Runs from the centre up to the tip: full colour at the dot, 34% alpha halfway,
            // transparent at the tip.
            shader = LinearGradient(
                LOGICAL_SIZE / 2f, LOGICAL_SIZE / 2f, LOGICAL_SIZE / 2f, tip,
                intArrayOf(WEDGE_COLOR, withAlpha(WEDGE_COLOR, 0.34f), withAlpha(WEDGE_COLOR, 0.0f)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
            )
        }
        canvas.drawPath(path, wedge)

        val dot = Paint(Paint.ANTI_ALIAS_FLAG)
        dot.color = Color.WHITE
        // Drawn after the wedge so the dot covers the wedge's base.
        canvas.drawCircle(LOGICAL_SIZE / 2f, LOGICAL_SIZE / 2f, 14.5f, dot)
    }

    /**
     * Rounds to the nearest alpha byte; 0.34 gives 86.7 + 0.5, which truncates to 87 (0x57).
     */
    private fun withAlpha(color: Int, alpha: Float): Int =
        (color and 0x00FFFFFF) or ((alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt() shl 24)
}
