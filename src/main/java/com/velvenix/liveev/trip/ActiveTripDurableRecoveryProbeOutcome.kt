package com.velvenix.liveev.trip

/** Classification of the durable active-trip recovery state. */
internal sealed class ActiveTripDurableRecoveryProbeOutcome {
    /** A resumable session exists. */
    data class Active(val identity: ActiveTripDurableRecoveryIdentity) : ActiveTripDurableRecoveryProbeOutcome()

    /** The lease has expired. */
    object Expired : ActiveTripDurableRecoveryProbeOutcome()

    /** The trip has ended; there is nothing to resume. */
    object Terminal : ActiveTripDurableRecoveryProbeOutcome()

    /** No durable lease exists. */
    object Absent : ActiveTripDurableRecoveryProbeOutcome()

    /** The durable lease is not valid. */
    object Invalid : ActiveTripDurableRecoveryProbeOutcome()

    /** The durable state can't be read right now. */
    object Unavailable : ActiveTripDurableRecoveryProbeOutcome()
}
