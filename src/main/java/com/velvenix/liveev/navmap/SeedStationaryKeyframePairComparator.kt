package com.velvenix.liveev.navmap

/**
 * Orders keyframes by their `atMs` timestamp, ascending.
 */
internal class SeedStationaryKeyframePairComparator : Comparator<NavKeyframe> {
    /**
     * Equal timestamps compare as 0, so a stable sort keeps input order.
     */
    override fun compare(a: NavKeyframe, b: NavKeyframe): Int = a.atMs.compareTo(b.atMs)
}
