package com.velvenix.liveev.car

/**
 * Car-side port over the shared phone-plan bridge. [NONE] is a no-op implementation that never
 * reports a declaration.
 */
interface CarPlanRecordPort {
    /**
     * Null when no phone plan is declared; NONE always returns null.
     */
    val declaration: CarPhonePlanDeclaration?

    fun bind(
        onDeclarationChanged: () -> Unit,
        onPhoneGo: () -> Boolean,
        onPhoneNotNow: () -> Unit,
        previewLive: () -> Boolean,
    )

    /**
     * Pairs with bind; after it, the callbacks passed to bind are no longer held by the shared
     * record.
     */
    fun unbind()

    /**
     * Null is a valid value and is passed through in CarPlanRecord.
     */
    fun setOffer(offer: Map<String, Any?>?)

    /** Asks the phone to drop a pending plan for the given offer and destination. */
    fun requestDismissPhonePlan(
        offerIdentity: String,
        routeFingerprint: String,
        destinationPlaceId: String,
        destinationLabel: String,
        routeRevision: Int?,
        lat: Double,
        lng: Double,
    )

    companion object {
        val NONE: CarPlanRecordPort = object : CarPlanRecordPort {
            override val declaration: CarPhonePlanDeclaration?
                get() = null

            override fun bind(
                onDeclarationChanged: () -> Unit,
                onPhoneGo: () -> Boolean,
                onPhoneNotNow: () -> Unit,
                previewLive: () -> Boolean,
            ) {
            }

            override fun unbind() {}

            override fun setOffer(offer: Map<String, Any?>?) {}

            override fun requestDismissPhonePlan(
                offerIdentity: String,
                routeFingerprint: String,
                destinationPlaceId: String,
                destinationLabel: String,
                routeRevision: Int?,
                lat: Double,
                lng: Double,
            ) {
            }
        }
    }
}
