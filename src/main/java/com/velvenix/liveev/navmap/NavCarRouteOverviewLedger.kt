/*
 * Keeps route geometry separately for browse and phone navigation, and flattens the active
 * authority's geometry into one coordinate array for fitting the overview camera. Replacing a
 * primary route makes that authority active, while promotion copies browse data into unset
 * phone-navigation fields and makes phone navigation active.
 */
package com.velvenix.liveev.navmap

/**
 * Retains authority-scoped route geometry only to derive the current overview fit.
 */
internal class NavCarRouteOverviewLedger {
    private class Slot {
        var primary: DoubleArray? = null
        var alternatives: List<DoubleArray> = emptyList()
        var start: Pair<Double, Double>? = null
        var destination: Pair<Double, Double>? = null
    }

    private val slots = mapOf(
        NavCarOverviewAuthority.BROWSE to Slot(),
        NavCarOverviewAuthority.PHONE_NAVIGATION to Slot(),
    )
    /**
     * Selects the slot that points() reads; only replacePrimary and promoteBrowseToPhoneNavigation
     * change it, so the other setters never switch authority.
     */
    private var current = NavCarOverviewAuthority.BROWSE

    fun replacePrimary(primary: DoubleArray?, authority: NavCarOverviewAuthority) {
        slots.getValue(authority).primary = primary
        current = authority
    }

    fun setAlternatives(routes: List<DoubleArray>, authority: NavCarOverviewAuthority) {
        slots.getValue(authority).alternatives = routes
    }

    fun setStart(point: Pair<Double, Double>?, authority: NavCarOverviewAuthority) {
        slots.getValue(authority).start = point
    }

    fun setDestination(point: Pair<Double, Double>?, authority: NavCarOverviewAuthority) {
        slots.getValue(authority).destination = point
    }

    fun promoteBrowseToPhoneNavigation() {
        val browse = slots.getValue(NavCarOverviewAuthority.BROWSE)
        val phone = slots.getValue(NavCarOverviewAuthority.PHONE_NAVIGATION)
        // Fills only the fields phone navigation has not set, so phone data already present wins
        // over browse data.
        if (phone.primary == null) phone.primary = browse.primary
        if (phone.alternatives.isEmpty()) phone.alternatives = browse.alternatives
        if (phone.start == null) phone.start = browse.start
        if (phone.destination == null) phone.destination = browse.destination
        current = NavCarOverviewAuthority.PHONE_NAVIGATION
    }

    fun points(): DoubleArray? {
        val slot = slots.getValue(current)
        val out = mutableListOf<Double>()
        slot.primary?.forEach(out::add)
        slot.alternatives.forEach { route -> route.forEach(out::add) }
        slot.start?.let { (lng, lat) ->
            out.add(lng)
            out.add(lat)
        }
        slot.destination?.let { (lng, lat) ->
            out.add(lng)
            out.add(lat)
        }
        // Fewer than four values means fewer than two coordinate pairs; for example, a destination
        // alone gives 2 values and returns null.
        return if (out.size >= 4) out.toDoubleArray() else null
    }
}
