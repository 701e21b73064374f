/*
 * Builds Car App Library navigation models from guidance data and estimate specs. CarTripMapping
 * first turns guidance into intermediate specs, and CarManeuverIcons supplies maneuver and level
 * icons. step builds a maneuver and a cue for each step. routingInfo and trip then wrap those
 * steps with distances and estimates. Nothing is stored between calls, so the functions can be
 * called in any order.
 */
package com.velvenix.liveev.car

import android.text.SpannableString
import android.text.Spanned
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIconSpan
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Distance
import androidx.car.app.navigation.model.Destination
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.navigation.model.Trip
import java.util.TimeZone

/** Pure mapping from trip specs to immutable Car App Library models. No Android Context required. */
internal object CarTripModels {

    fun distance(spec: CarDistanceSpec): Distance = Distance.create(spec.value, spec.unit)

    fun maneuver(guidance: CarGuidanceInfo?, icons: CarManeuverIcons): Maneuver =
        maneuver(CarTripMapping.maneuver(guidance), CarTripMapping.iconId(guidance), guidance?.maneuverGlyphCodepoint, icons)

    private fun maneuver(spec: CarManeuverSpec, iconId: String?, codepoint: Int?, icons: CarManeuverIcons): Maneuver {
        val b = Maneuver.Builder(spec.type)
        // Exit number and angle are set only when present.
        spec.roundaboutExitNumber?.let { b.setRoundaboutExitNumber(it) }
        spec.roundaboutExitAngle?.let { b.setRoundaboutExitAngle(it) }
        // The icon is set only when CarManeuverIcons resolves one from the icon id or glyph
        // codepoint.
        icons.icon(iconId, codepoint)?.let { b.setIcon(it) }
        return b.build()
    }

    fun step(guidance: CarGuidanceInfo, icons: CarManeuverIcons): Step =
        step(CarTripMapping.step(guidance), icons)

    private fun step(spec: CarStepSpec, icons: CarManeuverIcons): Step {
        val b = Step.Builder(cue(spec, icons))
            .setManeuver(maneuver(spec.maneuver, spec.iconId, spec.iconCodepoint, icons))
        // The road is set only when the spec has one.
        spec.road?.let { b.setRoad(it) }
        return b.build()
    }

    /** Prefixes the cue with the level icon when one is available. */
    private fun cue(spec: CarStepSpec, icons: CarManeuverIcons): CharSequence {
        // With no level icon, the plain cue text is returned without any span.
        val icon = icons.levelIcon(spec.level, spec.levelLean) ?: return spec.cue
        // The span needs a character to draw over, so the icon replaces the first space and the
        // second space keeps it apart from the text. For example, "Turn left" becomes "  Turn
        // left" with the icon at index 0.
        val prefix = "  "
        val text = SpannableString(prefix + spec.cue)
        text.setSpan(
            CarIconSpan.create(icon, CarIconSpan.ALIGN_CENTER),
            0,
            1,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
        )
        return text
    }

    fun color(color: CarTrafficColor): CarColor = when (color) {
        CarTrafficColor.GREEN -> CarColor.GREEN
        CarTrafficColor.YELLOW -> CarColor.YELLOW
        CarTrafficColor.RED -> CarColor.RED
        CarTrafficColor.DEFAULT -> CarColor.DEFAULT
    }

    fun travelEstimate(spec: CarEstimateSpec, forTemplate: Boolean): TravelEstimate? {
        // A template that needs an estimate gets null unless the spec is marked templateSafe.
        // Calls with forTemplate false always get an estimate.
        if (forTemplate && !spec.templateSafe) return null
        // A distance the mapping cannot express falls back to zero metres.
        val distance = CarTripMapping.distance(spec.remainingMeters) ?: CarDistanceSpec(0.0, Distance.UNIT_METERS)
        val b = TravelEstimate.Builder(
            distance(distance),
            DateTimeWithZone.create(spec.arrivalAtMs, TimeZone.getDefault()),
        ).setRemainingTimeSeconds(spec.remainingSeconds)
        // A negative remaining time gets no colour, so the library's default colour stays.
        if (spec.remainingSeconds >= 0) b.setRemainingTimeColor(color(spec.color))
        return b.build()
    }

    fun routingInfo(guidance: CarGuidanceInfo?, loading: Boolean, icons: CarManeuverIcons): RoutingInfo {
        // While loading, or with no guidance, the routing info is a bare loading state with no
        // steps.
        if (loading || guidance == null) {
            return RoutingInfo.Builder().setLoading(true).build()
        }
        val distance = CarTripMapping.distance(
            when {
                // After arrival the distance is zero. Otherwise it is the distance to the next
                // maneuver, or the rest of the route when that is null.
                guidance.arrivedAtDestination -> 0.0
                else -> guidance.distanceToManeuverMeters ?: guidance.remainingRouteMeters
            },
        ) ?: CarDistanceSpec(0.0, Distance.UNIT_METERS)
        val b = RoutingInfo.Builder().setCurrentStep(step(guidance, icons), distance(distance))
        // A next step is added only when the mapping derives one from the guidance.
        CarTripMapping.nextStep(guidance)?.let { b.setNextStep(step(it, icons)) }
        return b.build()
    }

    fun trip(
        guidance: CarGuidanceInfo?,
        spec: CarEstimateSpec,
        destinationLabel: String?,
        rerouting: Boolean,
        icons: CarManeuverIcons,
        nowMs: Long,
    ): Trip {
        val b = Trip.Builder()
        // The destination name falls back to "LiveEV" when the label is null or blank.
        travelEstimate(spec, forTemplate = false)?.let { estimate ->
            b.addDestination(
                Destination.Builder().setName(destinationLabel?.takeIf { it.isNotBlank() } ?: "LiveEV").build(),
                estimate,
            )
        }
        // During rerouting or with no guidance, the trip shows loading and gets no step or current
        // road.
        if (guidance == null || rerouting) {
            b.setLoading(true)
        } else {
            val distance = CarTripMapping.distance(
                when {
                    guidance.arrivedAtDestination -> 0.0
                    else -> guidance.distanceToManeuverMeters ?: guidance.remainingRouteMeters
                },
            ) ?: CarDistanceSpec(0.0, Distance.UNIT_METERS)
            // The step's arrival time and remaining seconds come from the mapping, which uses the
            // overall estimate and nowMs. The step distance uses the same rule as routingInfo.
            val step = CarTripMapping.stepEstimate(guidance, spec, nowMs)
            b.addStep(
                step(guidance, icons),
                TravelEstimate.Builder(
                    distance(distance),
                    DateTimeWithZone.create(step.arrivalAtMs, TimeZone.getDefault()),
                ).setRemainingTimeSeconds(step.remainingSeconds).build(),
            )
            guidance.roadName?.let { b.setCurrentRoad(it) }
        }
        return b.build()
    }
}
