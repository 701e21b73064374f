package com.velvenix.liveev.navmap

/** Route spans split into elevated and ground strokes. */
internal data class NavRouteDeckDrawSpans(
    val elevated: List<NavRouteDeckSpanMeters>,
    val ground: List<NavRouteDeckSpanMeters>,
) {
    companion object {
        /**
         * Shared empty value whose isEmpty() returns true.
         */
        val EMPTY: NavRouteDeckDrawSpans = NavRouteDeckDrawSpans(emptyList(), emptyList())
    }

    /**
     * True only when both stroke lists are empty.
     */
    fun isEmpty(): Boolean = elevated.isEmpty() && ground.isEmpty()
}
