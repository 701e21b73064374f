/*
 * Adapts the phone-plan record and directions coordinator to the car's port. Declarations are
 * copied into car-side values on each read, bind installs the car's callbacks as the record's
 * hooks, and unbind hands off to the record's clearCar. Offers lose their null-valued entries
 * before storage, and dismiss requests pass straight to the coordinator.
 */
package com.velvenix.liveev.car

import com.velvenix.liveev.link.PhoneDirectionsCoordinator
import com.velvenix.liveev.link.PhonePlanRecord

/**
 * Car-side [CarPlanRecordPort] that forwards to the shared [PhonePlanRecord] and
 * [PhoneDirectionsCoordinator].
 */
class CarPlanRecord(
    private val record: PhonePlanRecord = PhonePlanRecord.shared,
    private val coordinator: PhoneDirectionsCoordinator = PhoneDirectionsCoordinator.shared,
) : CarPlanRecordPort {
    /**
     * Builds a new copy on every read, and is null whenever the record holds no declaration.
     */
    override val declaration: CarPhonePlanDeclaration?
        get() = record.declaration?.let {
            CarPhonePlanDeclaration(it.id, it.latitude, it.longitude, it.label)
        }

    override fun bind(
        onDeclarationChanged: () -> Unit,
        onPhoneGo: () -> Boolean,
        onPhoneNotNow: () -> Unit,
        previewLive: () -> Boolean,
    ) {
        // Each bind assigns all four hooks, so a later bind replaces the earlier one's callbacks.
        record.onDeclarationChanged = onDeclarationChanged
        record.onPhoneRequestedCarPlanGo = onPhoneGo
        record.onPhoneDismissedCarPlan = onPhoneNotNow
        record.carPlanPreviewLiveProbe = previewLive
    }

    override fun unbind() = record.clearCar()

    /**
     * For example, {"a" to 1, "b" to null} is stored as {"a" to 1}.
     */
    override fun setOffer(offer: Map<String, Any?>?) {
        // A null offer is stored as is. The offer's entries are never null; the record's map
        // type has no room for null values.
        record.setCarPlanPreviewOffer(offer?.mapNotNull { (k, v) -> v?.let { k to it } }?.toMap())
    }

    /**
     * All arguments pass through unchanged and in the same order.
     */
    override fun requestDismissPhonePlan(
        offerIdentity: String,
        routeFingerprint: String,
        destinationPlaceId: String,
        destinationLabel: String,
        routeRevision: Int?,
        lat: Double,
        lng: Double,
    ) = coordinator.requestDismissPhonePlan(
        offerIdentity,
        routeFingerprint,
        destinationPlaceId,
        destinationLabel,
        routeRevision,
        lat,
        lng,
    )
}
