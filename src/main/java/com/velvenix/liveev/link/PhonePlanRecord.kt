package com.velvenix.liveev.link

import com.velvenix.liveev.trip.TripLog
import java.util.Locale
import kotlin.math.abs

/**
 * Phone-declared destination plan, together with the car's current plan preview
 * offer and the car-side callbacks that act on it.
 */
class PhonePlanRecord(
    private val offerChanged: () -> Unit = { PhoneDirectionsCoordinator.shared.notifyCarPlanPreviewOfferChanged() },
) {
    /**
     * One phone-declared destination. [id] rises monotonically so a consumer can
     * tell a re-declaration apart from the same declaration being re-read.
     */
    data class Declaration(
        val id: Int,
        val latitude: Double,
        val longitude: Double,
        val label: String?,
    )

    /** The most recent declaration this process has seen, unconsumed. */
    var declaration: Declaration? = null
        // Only declare, withdraw and consume change it.
        private set

    // Source of declaration ids. Only declare raises it and nothing resets it, so ids never repeat
    // within one instance.
    private var serial: Int = 0

    var onDeclarationChanged: (() -> Unit)? = null

    var onPhoneRequestedCarPlanGo: (() -> Boolean)? = null

    var onPhoneDismissedCarPlan: (() -> Unit)? = null

    var carPlanPreviewLiveProbe: (() -> Boolean)? = null

    // False when no probe is installed.
    val carPlanPreviewLive: Boolean
        get() = carPlanPreviewLiveProbe?.invoke() == true

    /** The car's latest preview advertisement. */
    var carPlanPreviewOffer: Map<String, Any?>? = null
        private set

    /** The [OFFER_TOKEN_KEY] value of [carPlanPreviewOffer], if it is a string. */
    private var offerToken: String? = null

    /**
     * Records the destination, replacing any prior one. Coordinates within
     * [SAME_PLAN_DEGREES] of the current declaration keep its id.
     * Returns null for an invalid coordinate.
     */
    fun declare(
        latitude: Double,
        longitude: Double,
        label: String?,
    ): Int? {
        // NaN fails both range checks, so NaN coordinates are refused too.
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0) {
            TripLog.i("[cphub] phone plan declare REFUSED reason=badCoordinate")
            return null
        }
        // Identical coordinates are the same logical plan.
        val existing = declaration
        // Within 0.0001 degrees on both axes (about 11 m of latitude) nothing changes: the same id
        // is returned, the label is not updated and no callback runs.
        if (
            existing != null &&
            abs(existing.latitude - latitude) <= SAME_PLAN_DEGREES &&
            abs(existing.longitude - longitude) <= SAME_PLAN_DEGREES
        ) {
            return existing.id
        }
        serial += 1
        // A blank or whitespace-only label is stored as null.
        val normalizedLabel = label?.trim()?.takeIf { it.isNotEmpty() }
        val d =
            Declaration(
                id = serial,
                latitude = latitude,
                longitude = longitude,
                label = normalizedLabel,
            )
        declaration = d
        TripLog.i(
            "[cphub] phone plan DECLARED id=${d.id} dest=" +
                String.format(Locale.US, "%.5f,%.5f", latitude, longitude),
        )
        // Only a new or moved declaration notifies.
        onDeclarationChanged?.invoke()
        return d.id
    }

    /**
     * Withdraws the current declaration and notifies [onDeclarationChanged].
     */
    fun withdraw(reason: String) {
        // A no-op with no log and no callback when nothing is declared.
        val d = declaration ?: return
        declaration = null
        TripLog.i("[cphub] phone plan WITHDRAWN id=${d.id} reason=$reason")
        onDeclarationChanged?.invoke()
    }

    /**
     * Consumes the current declaration without notifying [onDeclarationChanged].
     */
    fun consume(reason: String) {
        // Like withdraw, does nothing when nothing is declared.
        val d = declaration ?: return
        declaration = null
        TripLog.i("[cphub] phone plan CONSUMED id=${d.id} reason=$reason")
    }

    /**
     * Records the car's current preview advertisement, or the lack of one
     * (`null`). [offerChanged] runs only when the offer's token actually changed,
     * so a repeated advertisement is not reported again.
     */
    fun setCarPlanPreviewOffer(offer: Map<String, Any?>?) {
        val newToken = (offer?.get(OFFER_TOKEN_KEY) as? String)
        // Only the token is compared. The map is always replaced, and a tokenless offer counts as
        // token null, so null to tokenless does not notify.
        val tokenChanged = newToken != offerToken
        carPlanPreviewOffer = offer
        offerToken = newToken
        if (tokenChanged) offerChanged()
    }

    /**
     * Settles everything the car link owns — the phone declaration is NOT touched.
     */
    fun clearCar() {
        // offerChanged is a constructor argument and is not cleared here, so clearing the offer
        // below can still notify.
        onDeclarationChanged = null
        onPhoneRequestedCarPlanGo = null
        onPhoneDismissedCarPlan = null
        carPlanPreviewLiveProbe = null
        setCarPlanPreviewOffer(null)
    }

    companion object {
        const val OFFER_TOKEN_KEY = "offerToken"
        const val SAME_PLAN_DEGREES = 0.0001

        val shared: PhonePlanRecord by lazy { PhonePlanRecord() }

        /**
         * Example: offerToken("p1", 3, "r2") gives "p1|3|r2".
         */
        fun offerToken(planId: String, planRevision: Int, routeChoiceId: String): String =
            "$planId|$planRevision|$routeChoiceId"
    }
}
