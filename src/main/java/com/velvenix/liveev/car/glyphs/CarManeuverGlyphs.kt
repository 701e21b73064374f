/*
 * Holds fixed vector drawings of car maneuver arrows, keyed by maneuver id string, with
 * coordinates inside a BOX by BOX square. Each CarGlyph is a list of strokes, each with its own
 * path, an alpha and an optional CarGlyphGradient, plus arrow heads given by position and angle.
 * The gradient's two points match its stroke's two ends, and its third and sixth numbers fall from
 * 0.748 to a smaller value. Nothing here changes at runtime, so the data can be read in any order.
 * chevronHead's tip points along +x from its origin, rounded by a radius 0.8 arc near x 6.5.
 */
package com.velvenix.liveev.car.glyphs

/**
 * Path values fit reading A as center x, center y, radius, start and sweep in degrees, with 0
 * along +x and 90 along +y, and heads use the same angles. In EXIT_LEFT, center (47.8698, 49),
 * radius 22 and start 0 give (69.8698, 49), the M before it, and sweep -90 ends at (47.8698, 27),
 * where the next stroke begins. In ROUNDABOUT_BACK the two -157.5 sweeps total -315, ending at 135
 * degrees: (62.2261 - 12.051, 37.7739 + 12.051) = (50.1749, 49.8251), the exit line's start, and
 * the head's angle is 135 too. Roundabout turn depth follows the summed sweep: RIGHT -90, STRAIGHT
 * -180, LEFT -270, BACK -315.
 */
object CarManeuverGlyphs {
    /**
     * Left and right variants mirror each other about x = BOX / 2. EXIT_LEFT's x 69.8698 and
     * EXIT_RIGHT's 30.1302 sum to 100, and a head angle a mirrors to 180 - a, so FORK_LEFT's 245
     * becomes FORK_RIGHT's -65. Angles are not normalized: SERVICE_IN_LEFT uses -90 and
     * SERVICE_IN_RIGHT uses 270 for the same direction, so any code comparing head angles must
     * reduce them modulo 360 first. None of the ids in unexpressed is a key in all, so looking one
     * up returns null. Since all is built with linkedMapOf, it iterates in the written order,
     * which is alphabetical by id.
     */
    const val BOX = 100.0
    /**
     * Alpha of the faded strokes in [all]. Every stroke takes either 1.0 or this value, and a
     * head never sits on the end of a faded stroke.
     */
    const val FADE_ALPHA = 0.504
    /**
     * The line width, in the same units as BOX, is one tenth of the box side. Several entries
     * repeat the same geometry under different ids: DEPART, NAME_CHANGE and STRAIGHT each draw one
     * line from (50, 95) to (50, 6.7397) with a head at 270. RAMP_LEFT and RAMP_RIGHT copy
     * FORK_LEFT and FORK_RIGHT number for number. In each of these groups, the second CarGlyph
     * argument is also the same string. A change to one entry's shape therefore leaves the others
     * that share its look unchanged, unless they are edited too.
     */
    const val STROKE_WIDTH = 10.0

    /** Chevron arrow head path, drawn around its own origin. */
    val chevronHead: List<CarGlyphSeg> = listOf(
        CarGlyphSeg.M(6.5054, -0.5657),
        CarGlyphSeg.L(-14.961, -22.032),
        CarGlyphSeg.A(-18.4965, -18.4965, 5.0, -45.0, -180.0),
        CarGlyphSeg.L(-7.0711, 0.0),
        CarGlyphSeg.L(-22.032, 14.961),
        CarGlyphSeg.A(-18.4965, 18.4965, 5.0, -135.0, -180.0),
        CarGlyphSeg.L(6.5054, 0.5657),
        CarGlyphSeg.A(5.9397, 0.0, 0.8, 45.0015, -90.003),
        CarGlyphSeg.Z,
    )

    /** Maneuver ids that have no car glyph. */
    val unexpressed: Set<String> = setOf(
        "FERRY", "FERRY_TRAIN", "MERGE",
    )

    /** Car glyph per maneuver id, in a [BOX] x [BOX] coordinate space. */
    val all: Map<String, CarGlyph> = linkedMapOf(
        "DEPART" to CarGlyph("DEPART", "straight", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(50.0, 95.0),
                CarGlyphSeg.L(50.0, 6.7397),
            ), 1.0, null),
        ), listOf(CarGlyphHead(50.0, 6.7397, 270.0))),
        "EXIT_LEFT" to CarGlyph("EXIT_LEFT", "j_exit", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(69.8698, 93.0),
                CarGlyphSeg.L(69.8698, 7.0),
            ), FADE_ALPHA, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(69.8698, 83.0),
                CarGlyphSeg.L(39.2281, 57.2885),
            ), 1.0, CarGlyphGradient(69.8698, 83.0, 0.748, 39.2281,
                57.2885, 0.164)),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(69.8698, 93.0),
                CarGlyphSeg.L(69.8698, 49.0),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(69.8698, 49.0),
                CarGlyphSeg.A(47.8698, 49.0, 22.0, 0.0, -90.0),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(47.8698, 27.0),
                CarGlyphSeg.L(31.8698, 27.0),
            ), 1.0, null),
        ), listOf(CarGlyphHead(31.8698, 27.0, 180.0))),
        "EXIT_RIGHT" to CarGlyph("EXIT_RIGHT", "j_exit", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(30.1302, 93.0),
                CarGlyphSeg.L(30.1302, 7.0),
            ), FADE_ALPHA, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(30.1302, 83.0),
                CarGlyphSeg.L(60.7719, 57.2885),
            ), 1.0, CarGlyphGradient(30.1302, 83.0, 0.748, 60.7719,
                57.2885, 0.164)),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(30.1302, 93.0),
                CarGlyphSeg.L(30.1302, 49.0),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(30.1302, 49.0),
                CarGlyphSeg.A(52.1302, 49.0, 22.0, 180.0, 90.0),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(52.1302, 27.0),
                CarGlyphSeg.L(68.1302, 27.0),
            ), 1.0, null),
        ), listOf(CarGlyphHead(68.1302, 27.0, 0.0))),
        "FORK_LEFT" to CarGlyph("FORK_LEFT", "keep_left", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(58.683, 57.661),
                CarGlyphSeg.L(80.0404, 11.8598),
            ), 1.0, CarGlyphGradient(58.683, 57.661, 0.748, 80.0404,
                11.8598, 0.0102)),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(58.683, 92.484),
                CarGlyphSeg.L(58.683, 57.661),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(58.683, 57.661),
                CarGlyphSeg.L(35.8292, 8.651),
            ), 1.0, null),
        ), listOf(CarGlyphHead(35.8292, 8.651, 245.0))),
        "FORK_MIDDLE" to CarGlyph("FORK_MIDDLE", "j_keep_mid", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(50.0, 57.9633),
                CarGlyphSeg.L(28.6426, 12.1622),
            ), 1.0, CarGlyphGradient(50.0, 57.9633, 0.748, 28.6426,
                12.1622, 0.0102)),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(50.0, 57.9633),
                CarGlyphSeg.L(71.3574, 12.1622),
            ), 1.0, CarGlyphGradient(50.0, 57.9633, 0.748, 71.3574,
                12.1622, 0.0102)),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(50.0, 92.7863),
                CarGlyphSeg.L(50.0, 57.9633),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(50.0, 57.9633),
                CarGlyphSeg.L(50.0, 8.9534),
            ), 1.0, null),
        ), listOf(CarGlyphHead(50.0, 8.9534, 270.0))),
        "FORK_RIGHT" to CarGlyph("FORK_RIGHT", "keep_right", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(41.317, 57.661),
                CarGlyphSeg.L(19.9596, 11.8598),
            ), 1.0, CarGlyphGradient(41.317, 57.661, 0.748, 19.9596,
                11.8598, 0.0102)),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(41.317, 92.484),
                CarGlyphSeg.L(41.317, 57.661),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(41.317, 57.661),
                CarGlyphSeg.L(64.1708, 8.651),
            ), 1.0, null),
        ), listOf(CarGlyphHead(64.1708, 8.651, -65.0))),
        "NAME_CHANGE" to CarGlyph("NAME_CHANGE", "straight", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(50.0, 95.0),
                CarGlyphSeg.L(50.0, 6.7397),
            ), 1.0, null),
        ), listOf(CarGlyphHead(50.0, 6.7397, 270.0))),
        "RAMP_DOWN_LEFT" to CarGlyph("RAMP_DOWN_LEFT", "j_ramp_down",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(91.0, 10.7518),
                    CarGlyphSeg.L(9.0, 10.7518),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(71.0, 24.7518),
                    CarGlyphSeg.L(71.0, 48.7518),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(71.0, 48.7518),
                    CarGlyphSeg.A(49.0, 48.7518, 22.0, 0.0, 90.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(49.0, 70.7518),
                    CarGlyphSeg.L(31.0, 70.7518),
                ), 1.0, null),
            ), listOf(CarGlyphHead(31.0, 70.7518, 180.0))),
        "RAMP_DOWN_RIGHT" to CarGlyph("RAMP_DOWN_RIGHT", "j_ramp_down",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(9.0, 10.7518),
                    CarGlyphSeg.L(91.0, 10.7518),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(29.0, 24.7518),
                    CarGlyphSeg.L(29.0, 48.7518),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(29.0, 48.7518),
                    CarGlyphSeg.A(51.0, 48.7518, 22.0, 180.0,
                        -90.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(51.0, 70.7518),
                    CarGlyphSeg.L(69.0, 70.7518),
                ), 1.0, null),
            ), listOf(CarGlyphHead(69.0, 70.7518, 0.0))),
        "RAMP_LEFT" to CarGlyph("RAMP_LEFT", "keep_left", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(58.683, 57.661),
                CarGlyphSeg.L(80.0404, 11.8598),
            ), 1.0, CarGlyphGradient(58.683, 57.661, 0.748, 80.0404,
                11.8598, 0.0102)),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(58.683, 92.484),
                CarGlyphSeg.L(58.683, 57.661),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(58.683, 57.661),
                CarGlyphSeg.L(35.8292, 8.651),
            ), 1.0, null),
        ), listOf(CarGlyphHead(35.8292, 8.651, 245.0))),
        "RAMP_RIGHT" to CarGlyph("RAMP_RIGHT", "keep_right", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(41.317, 57.661),
                CarGlyphSeg.L(19.9596, 11.8598),
            ), 1.0, CarGlyphGradient(41.317, 57.661, 0.748, 19.9596,
                11.8598, 0.0102)),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(41.317, 92.484),
                CarGlyphSeg.L(41.317, 57.661),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(41.317, 57.661),
                CarGlyphSeg.L(64.1708, 8.651),
            ), 1.0, null),
        ), listOf(CarGlyphHead(64.1708, 8.651, -65.0))),
        "RAMP_UP_LEFT" to CarGlyph("RAMP_UP_LEFT", "j_ramp_up", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(91.0, 89.2482),
                CarGlyphSeg.L(9.0, 89.2482),
            ), FADE_ALPHA, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(71.0, 75.2482),
                CarGlyphSeg.L(71.0, 51.2482),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(71.0, 51.2482),
                CarGlyphSeg.A(49.0, 51.2482, 22.0, 0.0, -90.0),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(49.0, 29.2482),
                CarGlyphSeg.L(31.0, 29.2482),
            ), 1.0, null),
        ), listOf(CarGlyphHead(31.0, 29.2482, 180.0))),
        "RAMP_UP_RIGHT" to CarGlyph("RAMP_UP_RIGHT", "j_ramp_up", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(9.0, 89.2482),
                CarGlyphSeg.L(91.0, 89.2482),
            ), FADE_ALPHA, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(29.0, 75.2482),
                CarGlyphSeg.L(29.0, 51.2482),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(29.0, 51.2482),
                CarGlyphSeg.A(51.0, 51.2482, 22.0, 180.0, 90.0),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(51.0, 29.2482),
                CarGlyphSeg.L(69.0, 29.2482),
            ), 1.0, null),
        ), listOf(CarGlyphHead(69.0, 29.2482, 0.0))),
        "ROUNDABOUT_BACK" to CarGlyph("ROUNDABOUT_BACK", "rab_4th", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(79.2691, 37.7739),
                CarGlyphSeg.A(62.2261, 37.7739, 17.043, 0.0,
                    180.0),
                CarGlyphSeg.A(62.2261, 37.7739, 17.043, 180.0,
                    180.0),
            ), FADE_ALPHA, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(62.2261, 74.9779),
                CarGlyphSeg.L(62.2261, 54.8169),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(62.2261, 54.8169),
                CarGlyphSeg.A(62.2261, 37.7739, 17.043, 90.0,
                    -157.5),
                CarGlyphSeg.A(62.2261, 37.7739, 17.043, -67.5,
                    -157.5),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(50.1749, 49.8251),
                CarGlyphSeg.L(20.7309, 79.2691),
            ), 1.0, null),
        ), listOf(CarGlyphHead(20.7309, 79.2691, 135.0))),
        "ROUNDABOUT_EXIT" to CarGlyph("ROUNDABOUT_EXIT", "rab_exit",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(26.7813, 59.0181),
                    CarGlyphSeg.A(42.5677, 85.2911, 30.651, 239.0,
                        39.0),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(73.2187, 85.2911),
                    CarGlyphSeg.A(42.5677, 85.2911, 30.651, 0.0,
                        -69.9999),
                    CarGlyphSeg.Q(52.151, 54.0886, 51.516,
                        52.2886),
                    CarGlyphSeg.L(51.516, 16.4486),
                ), 1.0, null),
            ), listOf(CarGlyphHead(51.516, 16.4486, 270.0))),
        "ROUNDABOUT_LEFT" to CarGlyph("ROUNDABOUT_LEFT", "rab_3rd",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(88.7328, 40.6462),
                    CarGlyphSeg.A(71.6898, 40.6462, 17.043, 0.0,
                        180.0),
                    CarGlyphSeg.A(71.6898, 40.6462, 17.043, 180.0,
                        180.0),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(71.6898, 77.8502),
                    CarGlyphSeg.L(71.6898, 57.6892),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(71.6898, 57.6892),
                    CarGlyphSeg.A(71.6898, 40.6462, 17.043, 90.0,
                        -135.0),
                    CarGlyphSeg.A(71.6898, 40.6462, 17.043, -45.0,
                        -135.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(54.6468, 40.6462),
                    CarGlyphSeg.L(13.0068, 40.6462),
                ), 1.0, null),
            ), listOf(CarGlyphHead(13.0068, 40.6462, 180.0))),
        "ROUNDABOUT_RIGHT" to CarGlyph("ROUNDABOUT_RIGHT", "rab_1st",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(45.3532, 40.6462),
                    CarGlyphSeg.A(28.3102, 40.6462, 17.043, 0.0,
                        180.0),
                    CarGlyphSeg.A(28.3102, 40.6462, 17.043, 180.0,
                        180.0),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(28.3102, 77.8502),
                    CarGlyphSeg.L(28.3102, 57.6892),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(28.3102, 57.6892),
                    CarGlyphSeg.A(28.3102, 40.6462, 17.043, 90.0,
                        -90.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(45.3532, 40.6462),
                    CarGlyphSeg.L(86.9932, 40.6462),
                ), 1.0, null),
            ), listOf(CarGlyphHead(86.9932, 40.6462, 0.0))),
        "ROUNDABOUT_STRAIGHT" to CarGlyph("ROUNDABOUT_STRAIGHT",
            "rab_2nd", listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(67.043, 57.796),
                    CarGlyphSeg.A(50.0, 57.796, 17.043, 0.0,
                        180.0),
                    CarGlyphSeg.A(50.0, 57.796, 17.043, 180.0,
                        180.0),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(50.0, 95.0),
                    CarGlyphSeg.L(50.0, 74.839),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(50.0, 74.839),
                    CarGlyphSeg.A(50.0, 57.796, 17.043, 90.0,
                        -180.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(50.0, 40.753),
                    CarGlyphSeg.L(50.0, 6.7397),
                ), 1.0, null),
            ), listOf(CarGlyphHead(50.0, 6.7397, 270.0))),
        "SERVICE_IN_LEFT" to CarGlyph("SERVICE_IN_LEFT", "j_service_in",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(74.2482, 90.8698),
                    CarGlyphSeg.L(74.2482, 48.8698),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(74.2482, 90.8698),
                    CarGlyphSeg.L(74.2482, 66.8698),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(74.2482, 66.8698),
                    CarGlyphSeg.A(60.2482, 66.8698, 14.0, 0.0,
                        -45.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(70.1477, 56.9704),
                    CarGlyphSeg.L(48.3488, 35.1714),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(48.3488, 35.1714),
                    CarGlyphSeg.A(58.2482, 25.2719, 14.0, 135.0,
                        45.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(44.2482, 25.2719),
                    CarGlyphSeg.L(44.2482, 10.8698),
                ), 1.0, null),
            ), listOf(CarGlyphHead(44.2482, 10.8698, -90.0))),
        "SERVICE_IN_RIGHT" to CarGlyph("SERVICE_IN_RIGHT", "j_service_in",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(25.7518, 90.8698),
                    CarGlyphSeg.L(25.7518, 48.8698),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(25.7518, 90.8698),
                    CarGlyphSeg.L(25.7518, 66.8698),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(25.7518, 66.8698),
                    CarGlyphSeg.A(39.7518, 66.8698, 14.0, 180.0,
                        45.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(29.8523, 56.9704),
                    CarGlyphSeg.L(51.6512, 35.1714),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(51.6512, 35.1714),
                    CarGlyphSeg.A(41.7518, 25.2719, 14.0, 45.0,
                        -45.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(55.7518, 25.2719),
                    CarGlyphSeg.L(55.7518, 10.8698),
                ), 1.0, null),
            ), listOf(CarGlyphHead(55.7518, 10.8698, 270.0))),
        "SERVICE_OUT_LEFT" to CarGlyph("SERVICE_OUT_LEFT", "j_service_out",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(74.2482, 91.0),
                    CarGlyphSeg.L(74.2482, 9.0),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(74.2482, 91.0),
                    CarGlyphSeg.L(74.2482, 67.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(74.2482, 67.0),
                    CarGlyphSeg.A(60.2482, 67.0, 14.0, 0.0,
                        -45.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(70.1477, 57.1005),
                    CarGlyphSeg.L(48.3488, 35.3015),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(48.3488, 35.3015),
                    CarGlyphSeg.A(58.2482, 25.402, 14.0, 135.0,
                        45.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(44.2482, 25.402),
                    CarGlyphSeg.L(44.2482, 11.0),
                ), 1.0, null),
            ), listOf(CarGlyphHead(44.2482, 11.0, -90.0))),
        "SERVICE_OUT_RIGHT" to CarGlyph("SERVICE_OUT_RIGHT",
            "j_service_out", listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(25.7518, 91.0),
                    CarGlyphSeg.L(25.7518, 9.0),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(25.7518, 91.0),
                    CarGlyphSeg.L(25.7518, 67.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(25.7518, 67.0),
                    CarGlyphSeg.A(39.7518, 67.0, 14.0, 180.0,
                        45.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(29.8523, 57.1005),
                    CarGlyphSeg.L(51.6512, 35.3015),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(51.6512, 35.3015),
                    CarGlyphSeg.A(41.7518, 25.402, 14.0, 45.0,
                        -45.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(55.7518, 25.402),
                    CarGlyphSeg.L(55.7518, 11.0),
                ), 1.0, null),
            ), listOf(CarGlyphHead(55.7518, 11.0, 270.0))),
        "STAY_BELOW" to CarGlyph("STAY_BELOW", "j_stay_below", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(50.0, 74.8698),
                CarGlyphSeg.L(64.9502, 42.809),
            ), 1.0, CarGlyphGradient(50.0, 74.8698, 0.748, 64.9502,
                42.809, 0.2315)),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(50.0, 94.8698),
                CarGlyphSeg.L(50.0, 6.8698),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(16.0, 50.8698),
                CarGlyphSeg.L(84.0, 50.8698),
            ), FADE_ALPHA, null),
        ), listOf(CarGlyphHead(50.0, 6.8698, 270.0))),
        "STAY_ON_DECK_LEFT" to CarGlyph("STAY_ON_DECK_LEFT",
            "j_stay_on", listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(26.0, 91.8698),
                    CarGlyphSeg.L(74.0, 91.8698),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(50.0, 55.8698),
                    CarGlyphSeg.L(72.9813, 75.1535),
                ), 1.0, CarGlyphGradient(50.0, 55.8698, 0.748, 72.9813,
                    75.1535, 0.31)),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(50.0, 81.8698),
                    CarGlyphSeg.L(50.0, 9.8698),
                ), 1.0, null),
            ), listOf(CarGlyphHead(50.0, 9.8698, 270.0))),
        "STAY_ON_DECK_RIGHT" to CarGlyph("STAY_ON_DECK_RIGHT",
            "j_stay_on", listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(74.0, 91.8698),
                    CarGlyphSeg.L(26.0, 91.8698),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(50.0, 55.8698),
                    CarGlyphSeg.L(27.0187, 75.1535),
                ), 1.0, CarGlyphGradient(50.0, 55.8698, 0.748, 27.0187,
                    75.1535, 0.31)),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(50.0, 81.8698),
                    CarGlyphSeg.L(50.0, 9.8698),
                ), 1.0, null),
            ), listOf(CarGlyphHead(50.0, 9.8698, -90.0))),
        "STRAIGHT" to CarGlyph("STRAIGHT", "straight", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(50.0, 95.0),
                CarGlyphSeg.L(50.0, 6.7397),
            ), 1.0, null),
        ), listOf(CarGlyphHead(50.0, 6.7397, 270.0))),
        "TURN_LEFT" to CarGlyph("TURN_LEFT", "turn_left", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(90.1248, 90.2107),
                CarGlyphSeg.L(90.1248, 65.1557),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(90.1248, 65.1557),
                CarGlyphSeg.A(53.2548, 65.1557, 36.87, 0.0,
                    -90.0),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(53.2548, 28.2857),
                CarGlyphSeg.L(11.6148, 28.2857),
            ), 1.0, null),
        ), listOf(CarGlyphHead(11.6148, 28.2857, 180.0))),
        "TURN_RIGHT" to CarGlyph("TURN_RIGHT", "turn_right", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(9.8752, 90.2107),
                CarGlyphSeg.L(9.8752, 65.1557),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(9.8752, 65.1557),
                CarGlyphSeg.A(46.7452, 65.1557, 36.87, 180.0,
                    90.0),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(46.7452, 28.2857),
                CarGlyphSeg.L(88.3852, 28.2857),
            ), 1.0, null),
        ), listOf(CarGlyphHead(88.3852, 28.2857, 0.0))),
        "TURN_SHARP_LEFT" to CarGlyph("TURN_SHARP_LEFT", "sharp_left",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(95.0, 80.9625),
                    CarGlyphSeg.L(95.0, 55.9075),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(95.0, 55.9075),
                    CarGlyphSeg.A(58.13, 55.9075, 36.87, 0.0,
                        -135.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(32.059, 29.8365),
                    CarGlyphSeg.L(5.0, 56.8954),
                ), 1.0, null),
            ), listOf(CarGlyphHead(5.0, 56.8954, 135.0))),
        "TURN_SHARP_RIGHT" to CarGlyph("TURN_SHARP_RIGHT", "sharp_right",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(5.0, 80.9625),
                    CarGlyphSeg.L(5.0, 55.9075),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(5.0, 55.9075),
                    CarGlyphSeg.A(41.87, 55.9075, 36.87, 180.0,
                        135.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(67.941, 29.8365),
                    CarGlyphSeg.L(95.0, 56.8954),
                ), 1.0, null),
            ), listOf(CarGlyphHead(95.0, 56.8954, 45.0))),
        "TURN_SLIGHT_LEFT" to CarGlyph("TURN_SLIGHT_LEFT", "slight_left",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(71.0972, 89.7518),
                    CarGlyphSeg.L(71.0972, 69.5908),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(71.0972, 69.5908),
                    CarGlyphSeg.A(29.6982, 69.5908, 41.399, 0.0,
                        -45.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(58.9718, 40.3172),
                    CarGlyphSeg.L(28.9028, 10.2482),
                ), 1.0, null),
            ), listOf(CarGlyphHead(28.9028, 10.2482, 225.0))),
        "TURN_SLIGHT_RIGHT" to CarGlyph("TURN_SLIGHT_RIGHT", "slight_right",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(28.9028, 89.7518),
                    CarGlyphSeg.L(28.9028, 69.5908),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(28.9028, 69.5908),
                    CarGlyphSeg.A(70.3018, 69.5908, 41.399, 180.0,
                        45.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(41.0282, 40.3172),
                    CarGlyphSeg.L(71.0972, 10.2482),
                ), 1.0, null),
            ), listOf(CarGlyphHead(71.0972, 10.2482, -45.0))),
        "UTURN_LEFT" to CarGlyph("UTURN_LEFT", "uturn_left", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(76.2912, 61.8867),
                CarGlyphSeg.L(76.2912, 36.8317),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(76.2912, 36.8317),
                CarGlyphSeg.A(59.2482, 36.8317, 17.043, 0.0,
                    -180.0),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(42.2052, 36.8317),
                CarGlyphSeg.L(42.2052, 78.4717),
            ), 1.0, null),
        ), listOf(CarGlyphHead(42.2052, 78.4717, 90.0))),
        "UTURN_OPENING" to CarGlyph("UTURN_OPENING", "j_uturn_opening",
            listOf(
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(6.957, 43.6489),
                    CarGlyphSeg.L(20.957, 43.6489),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(79.043, 43.6489),
                    CarGlyphSeg.L(93.043, 43.6489),
                ), FADE_ALPHA, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(67.043, 61.8867),
                    CarGlyphSeg.L(67.043, 36.8317),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(67.043, 36.8317),
                    CarGlyphSeg.A(50.0, 36.8317, 17.043, 0.0,
                        -180.0),
                ), 1.0, null),
                CarGlyphStroke(listOf(
                    CarGlyphSeg.M(32.957, 36.8317),
                    CarGlyphSeg.L(32.957, 78.4717),
                ), 1.0, null),
            ), listOf(CarGlyphHead(32.957, 78.4717, 90.0))),
        "UTURN_RIGHT" to CarGlyph("UTURN_RIGHT", "uturn_right", listOf(
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(23.7088, 61.8867),
                CarGlyphSeg.L(23.7088, 36.8317),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(23.7088, 36.8317),
                CarGlyphSeg.A(40.7518, 36.8317, 17.043, 180.0,
                    180.0),
            ), 1.0, null),
            CarGlyphStroke(listOf(
                CarGlyphSeg.M(57.7948, 36.8317),
                CarGlyphSeg.L(57.7948, 78.4717),
            ), 1.0, null),
        ), listOf(CarGlyphHead(57.7948, 78.4717, 90.0))),
    )
}
