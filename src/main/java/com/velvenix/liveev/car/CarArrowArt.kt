package com.velvenix.liveev.car

import android.content.Context
import android.graphics.BitmapFactory

import com.velvenix.liveev.R

/**
 * The bundled car-screen arrow art (`nav_vehicle_arrow`), loaded as raw PNG
 * bytes together with the measured transparent inset at its bottom.
 */
object CarArrowArt {
    /** Logical arrow size in dp. */
    const val LOGICAL_SIZE_DP = 90.0

    /** Drawn arrow size in dp, used to turn the inset fraction into dp. */
    const val DRAWN_SIZE_DP: Double = 125.99999785423279

    /** ≈6% alpha — the anti-alias cut that finds the bottommost ink, so a
     *  nearly transparent pixel on the bitmap edge can't drag the anchor. */
    const val INK_ALPHA_THRESHOLD: Int = 16

    /**
     * The bundled image with its measured bottom inset, or null if the
     * resource can't be read or decoded (logged, never thrown).
     */
    fun load(context: Context): CarArrowImage? {
        return try {
            val png =
                context.resources.openRawResource(R.drawable.nav_vehicle_arrow).use { it.readBytes() }
            val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
            if (bmp == null) {
                CarLog.w("[aa] arrow art undecodable")
                // Returns from load itself, not just from the try expression.
                return null
            }
            val w = bmp.width
            val h = bmp.height
            val px = IntArray(w * h)
            bmp.getPixels(px, 0, w, 0, 0, w, h)
            // Safe to recycle here, because only the copied pixel array is read afterwards.
            bmp.recycle()
            // ushr 24 takes the top byte of the ARGB int unsigned, giving alpha in 0..255.
            val inset = bottomInsetFraction(w, h) { x, y -> px[y * w + x] ushr 24 }
            CarArrowImage(png, inset)
        } catch (e: Exception) {
            CarLog.w("[aa] arrow art unreadable: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * The share of the height taken by the rows below the bottommost ink
     * row, via a supplied alpha probe — pure, so the geometry can be
     * verified against a synthetic bitmap.
     */
    fun bottomInsetFraction(
        width: Int,
        height: Int,
        alphaAt: (Int, Int) -> Int,
    ): Double {
        // A zero or negative size would divide by zero below.
        if (width <= 0 || height <= 0) return 0.0
        var rowsBelow = 0
        // Scans upward and stops at the first row with ink. For example, height 100 with 6 clear
        // bottom rows gives 0.06. A fully transparent image gives 1.0.
        for (y in height - 1 downTo 0) {
            // Strictly greater, so a pixel at exactly alpha 16 counts as empty.
            val hasInk = (0 until width).any { x -> alphaAt(x, y) > INK_ALPHA_THRESHOLD }
            if (hasInk) break
            rowsBelow++
        }
        return rowsBelow.toDouble() / height
    }
}
