package com.velvenix.liveev.car

// A declared relation between two of the plan's route choices. The
// host composes short copy labels from the kind; the minute count is
// only used when the payload declares it.
data class CarRouteComparison(
    val selectedRouteChoiceId: String,
    val alternativeRouteChoiceId: String,
    /** One of "faster", "similar", "slower". */
    val kind: String,
    /** Whole minutes of difference, when declared. */
    val minutes: Int?,
) {
    companion object {
        private val KINDS = setOf("faster", "similar", "slower")

        /**
         * Returns null, dropping the whole comparison, when the payload is not a map, either id is
         * unusable, or the kind is outside KINDS.
         */
        fun parse(raw: Any?): CarRouteComparison? {
            val map = raw as? Map<String, Any?> ?: return null
            val selected = CarPayloadValidators.token(map["selectedRouteChoiceId"]) ?: return null
            val alternative = CarPayloadValidators.token(map["alternativeRouteChoiceId"]) ?: return null
            val kind = (map["comparisonKind"] as? String)?.takeIf { it in KINDS } ?: return null
            // When strictLong yields null, minutes stay null and the comparison is still kept.
            val minutes = CarPayloadValidators.strictLong(map["comparisonMinutes"])?.toInt()
            return CarRouteComparison(selected, alternative, kind, minutes)
        }
    }
}
