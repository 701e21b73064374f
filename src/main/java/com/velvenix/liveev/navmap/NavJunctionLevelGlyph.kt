package com.velvenix.liveev.navmap

import java.util.Locale

/**
 * Pure geometry for the junction level maneuver glyph.
 *
 * One glyph per marker [key]: the junction's level plus which fork (lean) the route takes;
 * the "deck" level has a single glyph with no lean.
 *
 * Coordinates run on the 16x16 [BOX] (top-left origin, y down).
 */
internal object NavJunctionLevelGlyph {

    const val BOX = 16f
    const val LEFT = "left"
    const val RIGHT = "right"

    /** One stroke in the glyph box: the point list (x, y pairs) and stroke width. */
    class Stroke(val points: FloatArray, val width: Float)

    /** Every marker key (level x lean). */
    val keys: List<String> = listOf("up-left", "up-right", "down-left", "down-right", "deck")

    /** Which fork the route takes, from the first id ending in `_LEFT` / `_RIGHT`
     *  (case-insensitive). Otherwise falls back to [side], itself defaulting right. */
    fun lean(ids: List<String?>, side: String?): String {
        /**
         * The first id with either suffix decides, and later ids are not checked.
         */
        for (id in ids) {
            // Null ids are skipped. Locale.ROOT makes the uppercasing the same on every device
            // locale.
            val upper = id?.uppercase(Locale.ROOT) ?: continue
            when {
                upper.endsWith("_LEFT") -> return LEFT
                upper.endsWith("_RIGHT") -> return RIGHT
                else -> continue
            }
        }
        /**
         * Any side other than exactly "left", including null, gives right.
         */
        return if (side == LEFT) LEFT else RIGHT
    }

    /** The marker key for one (level, lean). */
    fun key(level: String, lean: String): String =
        if (level == "deck") "deck" else "$level-${if (lean == LEFT) "left" else "right"}"

    /** Glyph strokes for one (level, lean). Left is the right glyph mirrored horizontally
     *  on x = 8; "deck" is never mirrored. */
    fun strokes(level: String, lean: String): List<Stroke> {
        val right = strokes(level)
        // Deck has no lean, so it is returned unchanged whatever lean is passed.
        if (lean != LEFT || level == "deck") return right
        return right.map { s ->
            val p = s.points.copyOf()
            var i = 0
            // Only even indices hold x, so y is kept. For example, x 2 becomes 14 and 13 becomes
            // 3.
            while (i < p.size) { p[i] = BOX - p[i]; i += 2 }
            Stroke(p, s.width)
        }
    }

    /** Strokes decoded from a marker [key]. A key without a dash decodes to the right lean
     *  of its level. */
    fun strokesForKey(key: String): List<Stroke> {
        val dash = key.indexOf('-')
        // For example, "deck" decodes to strokes("deck", RIGHT).
        if (dash < 0) return strokes(key, RIGHT)
        // The key splits at the first dash, so "down-left" gives level "down" and lean "left".
        return strokes(key.substring(0, dash), key.substring(dash + 1))
    }

    /** Right-lean strokes for one level; unknown levels have none. */
    fun strokes(level: String): List<Stroke> = when (level) {
        "up" -> listOf(
            Stroke(floatArrayOf(2f, 13f, 7f, 13f, 13f, 4f), 2.2f),
            Stroke(floatArrayOf(9f, 4f, 13f, 4f, 13f, 8f), 2.2f),
        )
        "down" -> listOf(
            Stroke(floatArrayOf(2f, 3f, 7f, 3f, 13f, 12f), 2.2f),
            Stroke(floatArrayOf(9f, 12f, 13f, 12f, 13f, 8f), 2.2f),
        )
        "deck" -> listOf(
            Stroke(floatArrayOf(8f, 13f, 8f, 4f), 2.4f),
            Stroke(floatArrayOf(5f, 7f, 8f, 4f, 11f, 7f), 2.4f),
            Stroke(floatArrayOf(1f, 14f, 15f, 14f), 2.6f),
        )
        else -> emptyList()
    }
}
