package com.velvenix.liveev.car

/**
 * Routes real and synthetic fixes to [deliver]. While the override is active,
 * real fixes are dropped and only synthetic fixes are delivered.
 */
class CarFixRouter(
    private val deliver: (fix: CarFix, kind: CarFixKind) -> Unit,
) {
    private var lastFix: CarFix? = null
    private var lastReal: CarFix? = null
    private var overridden = false
    private var droppedReal = 0

    /** True while real fixes are being dropped (synthetic owns the stream). */
    fun getOverridden(): Boolean = overridden

    /** The most recently delivered fix. */
    fun getLastFix(): CarFix? = lastFix

    /** How many real fixes were dropped under the override. */
    fun getDroppedReal(): Int = droppedReal

    /** Real fix from the provider. While overridden, dropped. */
    fun onReal(fix: CarFix, seeded: Boolean) {
        // Seeded fixes never replace lastReal, and real fixes are kept even while dropped, so
        // disengaging seeds with the newest provider fix.
        if (!seeded) lastReal = fix
        if (overridden) {
            droppedReal += 1
            return
        }
        lastFix = fix
        deliver(fix, if (seeded) CarFixKind.SEED else CarFixKind.REAL)
    }

    /** Synthetic fix. Only delivered while the override is active. */
    fun onSynthetic(fix: CarFix) {
        if (!overridden) return
        lastFix = fix
        deliver(fix, CarFixKind.SYNTHETIC)
    }

    /**
     * Toggle the override. Disengaging re-delivers the last real fix as SEED.
     */
    fun setOverride(active: Boolean) {
        // Repeating the current state neither logs nor re-seeds.
        if (overridden == active) return
        overridden = active
        CarLog.i("[aa] loc override=${if (active) 1 else 0} droppedReal=$droppedReal")
        if (!active) {
            // This may be null: with no unseeded real fix yet, the last synthetic fix is forgotten
            // and nothing is delivered.
            lastFix = lastReal
            lastReal?.let { deliver(it, CarFixKind.SEED) }
        }
    }
}
