package com.velvenix.liveev.car

// Semantic, copy-free classification of a route's comparison to the
// plan's primary route — separated from the rendered copy so policy
// (kind, fallback rules) is testable without the resource catalog,
// which the host layer supplies through [Copy].
object CarRouteComparisonText {
    sealed class Semantic {
        object Primary : Semantic()
        object Faster : Semantic()
        object Similar : Semantic()
        data class Slower(val minutes: Int) : Semantic()
        /** No declared comparison — generic copy only, nothing invented. */
        object Metric : Semantic()
    }

    interface Copy {
        // The plan's first-choice route.
        val primary: String
        val faster: String
        val similar: String
        // Pattern rendered with a "minutes" value.
        val slowerPattern: String
        // Bare fallback when no summary is known.
        val alternative: String
        // Word placed before the corridor label.
        val via: String
    }

    fun semantic(plan: CarPlan, route: CarRouteChoice): Semantic {
        // An empty plan has no baseline, so every route falls back to Metric.
        val primaryRoute = plan.routes.firstOrNull() ?: return Semantic.Metric
        // The first route is the comparison baseline: it never compares
        // to itself and is always reported as primary.
        if (route.routeChoiceId == primaryRoute.routeChoiceId) return Semantic.Primary
        // Only comparisons whose selected id is the primary route count. The first match wins when
        // duplicates exist.
        val comparison = plan.comparisons.firstOrNull {
            it.selectedRouteChoiceId == primaryRoute.routeChoiceId &&
                it.alternativeRouteChoiceId == route.routeChoiceId
        } ?: return Semantic.Metric
        return when (comparison.kind) {
            "faster" -> Semantic.Faster
            "similar" -> Semantic.Similar
            else -> {
                // A slower comparison without minutes falls back to Metric. Zero or negative
                // minutes degrade to Similar.
                val minutes = comparison.minutes ?: return Semantic.Metric
                if (minutes > 0) Semantic.Slower(minutes) else Semantic.Similar
            }
        }
    }

    fun title(plan: CarPlan, route: CarRouteChoice, languageCode: String, copy: Copy): String {
        val relation = when (val semantic = semantic(plan, route)) {
            Semantic.Primary -> copy.primary
            Semantic.Faster -> copy.faster
            Semantic.Similar -> copy.similar
            is Semantic.Slower ->
                CarCopy.render(copy.slowerPattern, mapOf("minutes" to semantic.minutes.toString())) ?: copy.similar
            Semantic.Metric -> route.summary ?: copy.alternative
        }
        // The declared corridor label supplements the relation
        // ("Faster · via Z") — never replaces it.
        val corridor = route.corridor?.localizedName(languageCode)
        // With a corridor present, the summary is never appended.
        if (corridor != null) return "$relation · ${copy.via} $corridor"
        // Upstream summaries stay a supplement, not the primary
        // identity: omit them when they merely repeat the relation.
        val summary = route.summary
        // For Metric the relation is the summary itself, so a summary "A1" titles as "A1", not "A1
        // · A1".
        if (summary != null && relation != summary) return "$relation · $summary"
        return relation
    }
}
