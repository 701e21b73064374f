/*
 * Tracks which registered engine endpoint holds authority over scene sessions and trip durability,
 * and decides whose events are accepted. Endpoints are registered, marked ready and possibly
 * invalidated; acquire pins a scene session to an endpoint and makes it the authority, and
 * markDurable records a trip against that pinned endpoint. Invalidating the durable endpoint
 * raises a recovery flag that blocks acquire and markDurable until one custody scene restores or
 * ends the expected trip through the recovery methods. The getters return the live mutable
 * collections typed as read-only views.
 */
package com.velvenix.liveev.trip

class EngineEndpointAuthorityState {
    data class Endpoint(
        val id: String,
        val role: EngineEndpointRole,
    )

    /**
     * affectedSceneSessionIds holds the sorted pins removed by this call. requiresRecovery is the
     * flag after the call, so it can be true from an earlier invalidation.
     */
    data class Invalidation(
        val affectedSceneSessionIds: List<String>,
        val requiresRecovery: Boolean,
    )

    private val endpoints = mutableListOf<Endpoint>()
    private val readyEndpointIds = mutableSetOf<String>()
    private val invalidatedEndpointIds = mutableSetOf<String>()
    /**
     * Maps a scene session id to the endpoint id it is pinned to.
     */
    private val scenePins = mutableMapOf<String, String>()
    private var authorityEndpointId: String? = null
    private var durableEndpointId: String? = null
    private var durableTripSessionId: String? = null
    private var recoveryRequired = false
    private var expectedRecoveryTripSessionId: String? = null
    private var recoveryCustodySceneSessionId: String? = null
    /**
     * While set, acquisition waits for a headless endpoint instead of falling back to a UI one.
     */
    private var headlessPreferencePending = false

    fun getEndpoints(): List<Endpoint> = endpoints

    fun getReadyEndpointIds(): Set<String> = readyEndpointIds

    fun getInvalidatedEndpointIds(): Set<String> = invalidatedEndpointIds

    fun getScenePins(): Map<String, String> = scenePins

    fun getAuthorityEndpointId(): String? = authorityEndpointId

    fun getDurableEndpointId(): String? = durableEndpointId

    fun getDurableTripSessionId(): String? = durableTripSessionId

    fun getExpectedRecoveryTripSessionId(): String? = expectedRecoveryTripSessionId

    fun getRecoveryCustodySceneSessionId(): String? = recoveryCustodySceneSessionId

    fun getHeadlessPreferencePending(): Boolean = headlessPreferencePending

    fun getRecoveryRequired(): Boolean = recoveryRequired

    /**
     * Starts the preference only when nothing is durable or authoritative and none is already
     * pending. A successful acquire also clears it.
     */
    fun beginHeadlessPreferenceIfEligible(): Boolean {
        if (headlessPreferencePending || durableEndpointId != null || authorityEndpointId != null) return false
        headlessPreferencePending = true
        return true
    }

    fun finishHeadlessPreference() {
        headlessPreferencePending = false
    }

    /**
     * A duplicate id is ignored, so the first registered role is kept.
     */
    fun register(endpointId: String, role: EngineEndpointRole) {
        if (endpoints.none { it.id == endpointId }) {
            endpoints += Endpoint(endpointId, role)
        }
    }

    /**
     * Invalidation is permanent, because nothing removes ids from invalidatedEndpointIds, so a
     * once-invalidated endpoint can never become ready again.
     */
    fun markReady(endpointId: String): Boolean {
        if (endpoints.none { it.id == endpointId }) return false
        if (invalidatedEndpointIds.contains(endpointId)) return false
        readyEndpointIds += endpointId
        return true
    }

    fun invalidate(endpointId: String): Invalidation {
        if (endpoints.none { it.id == endpointId }) return Invalidation(emptyList(), recoveryRequired)
        invalidatedEndpointIds += endpointId
        readyEndpointIds.remove(endpointId)
        // Example: with pins s2→A, s1→A and s3→B, invalidating A drops both A pins and reports
        // [s1, s2].
        val affected = scenePins.filterValues { it == endpointId }.keys.sorted()
        affected.forEach { scenePins.remove(it) }
        if (authorityEndpointId == endpointId) {
            authorityEndpointId = null
        }
        // Losing the durable endpoint carries its trip over as the one recovery must restore, and
        // releases any custody.
        if (durableEndpointId == endpointId) {
            durableEndpointId = null
            expectedRecoveryTripSessionId = durableTripSessionId
            durableTripSessionId = null
            recoveryRequired = true
            recoveryCustodySceneSessionId = null
        }
        return Invalidation(affected, recoveryRequired)
    }

    fun isReadyAndValid(endpointId: String): Boolean =
        readyEndpointIds.contains(endpointId) && !invalidatedEndpointIds.contains(endpointId)

    /**
     * Endpoints are appended in registration order, so the most recently registered ready endpoint
     * of the role wins.
     */
    private fun lastReady(role: EngineEndpointRole): String? =
        endpoints.lastOrNull { it.role == role && isReadyAndValid(it.id) }?.id

    fun acquire(sceneSessionId: String): String? {
        if (recoveryRequired) return null
        // An existing pin is returned as-is, which keeps a scene on one endpoint.
        scenePins[sceneSessionId]?.let { return it }
        // The durable endpoint comes first, then the authority, then a ready headless endpoint. If
        // the headless preference is pending, the call waits with null; otherwise it takes a ready
        // UI endpoint. Example: with no durable endpoint, no authority and no headless endpoint
        // ready, a pending preference returns null.
        val durableReconciliationEndpoint =
            durableEndpointId ?: authorityEndpointId ?: (lastReady(EngineEndpointRole.HEADLESS)
                ?: if (headlessPreferencePending) return null
                else lastReady(EngineEndpointRole.UI))
                ?: return null
        scenePins[sceneSessionId] = durableReconciliationEndpoint
        authorityEndpointId = durableReconciliationEndpoint
        headlessPreferencePending = false
        return durableReconciliationEndpoint
    }

    /**
     * Custody is claimed before an endpoint is looked up, so a scene keeps custody even when it
     * gets null. Other scenes are refused until detach or completion releases it.
     */
    fun acquireForRecovery(sceneSessionId: String): String? {
        if (!recoveryRequired) return null
        if (recoveryCustodySceneSessionId != null && recoveryCustodySceneSessionId != sceneSessionId) return null
        recoveryCustodySceneSessionId = sceneSessionId
        scenePins[sceneSessionId]?.let { return it }
        // Unlike acquire, the authority is reused only while it is still ready and valid.
        val recoveryEndpoint = authorityEndpointId?.takeIf(::isReadyAndValid)
            ?: (lastReady(EngineEndpointRole.HEADLESS)
                ?: if (headlessPreferencePending) return null
                else lastReady(EngineEndpointRole.UI))
            ?: return null
        scenePins[sceneSessionId] = recoveryEndpoint
        authorityEndpointId = recoveryEndpoint
        headlessPreferencePending = false
        return recoveryEndpoint
    }

    fun isPinned(sceneSessionId: String, endpointId: String): Boolean =
        scenePins[sceneSessionId] == endpointId

    /**
     * Until an authority exists, any ready endpoint is accepted.
     */
    fun acceptsUnscopedEvent(endpointId: String): Boolean =
        isReadyAndValid(endpointId) && (authorityEndpointId == null || authorityEndpointId == endpointId)

    /**
     * A ready live-guidance endpoint decides first, then the authority. Without either, exactly
     * one ready candidate may speak, and all ready UI endpoints count as one.
     */
    fun acceptsVoiceEvent(endpointId: String, liveGuidanceEndpointId: String? = null): Boolean {
        if (!isReadyAndValid(endpointId)) return false
        if (liveGuidanceEndpointId != null && isReadyAndValid(liveGuidanceEndpointId)) {
            return liveGuidanceEndpointId == endpointId
        }
        authorityEndpointId?.let { return it == endpointId }
        val readyEndpoints = endpoints.filter { isReadyAndValid(it.id) }
        val headless = readyEndpoints.filter { it.role == EngineEndpointRole.HEADLESS }
        val ui = readyEndpoints.any { it.role == EngineEndpointRole.UI }
        // Example: one ready headless endpoint plus any ready UI endpoint gives 2, so every event
        // is refused.
        if (headless.size + (if (ui) 1 else 0) != 1) return false
        // This cannot fail, because ready ids come only from markReady, which requires
        // registration.
        val endpoint = endpoints.first { it.id == endpointId }
        // Without an authority, accept only from the single ready candidate.
        return when (endpoint.role) {
            EngineEndpointRole.UI -> ui
            EngineEndpointRole.HEADLESS -> headless.single().id == endpointId
        }
    }

    /**
     * The scene must be pinned, and neither the durable endpoint nor the trip may change.
     * Repeating the same call succeeds.
     */
    fun markDurable(sceneSessionId: String, tripSessionId: String): Boolean {
        if (recoveryRequired) return false
        val endpointId = scenePins[sceneSessionId] ?: return false
        if (durableEndpointId != null && durableEndpointId != endpointId) return false
        if (durableTripSessionId != null && durableTripSessionId != tripSessionId) return false
        durableEndpointId = endpointId
        durableTripSessionId = tripSessionId
        authorityEndpointId = endpointId
        return true
    }

    /**
     * Only the custody scene can do this, and only for the expected trip on a ready pinned
     * endpoint. It restores durability and clears recovery.
     */
    fun completeRecoverySnapshot(sceneSessionId: String, tripSessionId: String): Boolean {
        if (!recoveryRequired || recoveryCustodySceneSessionId != sceneSessionId) return false
        val endpointId = scenePins[sceneSessionId] ?: return false
        if (tripSessionId != expectedRecoveryTripSessionId || !isReadyAndValid(endpointId)) return false
        durableEndpointId = endpointId
        durableTripSessionId = tripSessionId
        authorityEndpointId = endpointId
        recoveryRequired = false
        expectedRecoveryTripSessionId = null
        recoveryCustodySceneSessionId = null
        return true
    }

    /**
     * Clears durability and recovery. It is refused while another scene holds recovery custody, or
     * while a different endpoint is durable.
     */
    fun markBrowsing(sceneSessionId: String): Boolean {
        if (recoveryRequired && recoveryCustodySceneSessionId != sceneSessionId) return false
        val endpointId = scenePins[sceneSessionId] ?: return false
        if (durableEndpointId != null && durableEndpointId != endpointId) return false
        durableEndpointId = null
        durableTripSessionId = null
        recoveryRequired = false
        expectedRecoveryTripSessionId = null
        recoveryCustodySceneSessionId = null
        if (scenePins.isEmpty()) authorityEndpointId = null
        return true
    }

    /**
     * Only the matching endpoint and trip can end durability; pins and authority stay in place.
     */
    fun endDurable(sceneSessionId: String, tripSessionId: String): Boolean {
        val endpointId = scenePins[sceneSessionId] ?: return false
        if (durableEndpointId != endpointId || durableTripSessionId != tripSessionId) return false
        durableEndpointId = null
        durableTripSessionId = null
        return true
    }

    /**
     * With nothing durable this succeeds without changes. Otherwise it behaves like endDurable,
     * but is refused during recovery.
     */
    fun retirePhoneOriginForAuthoritativeTombstone(sceneSessionId: String, tripSessionId: String): Boolean {
        if (recoveryRequired) return false
        val endpointId = scenePins[sceneSessionId] ?: return false
        if (durableEndpointId == null && durableTripSessionId == null) return true
        if (durableEndpointId != endpointId || durableTripSessionId != tripSessionId) return false
        durableEndpointId = null
        durableTripSessionId = null
        return true
    }

    /**
     * Ends recovery without restoring durability. The custody scene's pinned endpoint must be the
     * ready authority, and the trip must be the expected one.
     */
    fun endExpectedRecoveryTrip(sceneSessionId: String, tripSessionId: String): Boolean {
        if (!recoveryRequired || recoveryCustodySceneSessionId != sceneSessionId) return false
        val endpointId = scenePins[sceneSessionId] ?: return false
        if (authorityEndpointId != endpointId || !isReadyAndValid(endpointId) || durableEndpointId != null ||
            durableTripSessionId != null || expectedRecoveryTripSessionId != tripSessionId
        ) return false
        recoveryRequired = false
        expectedRecoveryTripSessionId = null
        recoveryCustodySceneSessionId = null
        return true
    }

    /**
     * Handles the same case when no endpoint could be acquired: the custody scene must be unpinned
     * and no authority may exist.
     */
    fun endExpectedRecoveryTripWithoutEndpoint(sceneSessionId: String, tripSessionId: String): Boolean {
        if (!recoveryRequired ||
            recoveryCustodySceneSessionId != sceneSessionId ||
            scenePins[sceneSessionId] != null ||
            authorityEndpointId != null ||
            durableEndpointId != null ||
            durableTripSessionId != null ||
            expectedRecoveryTripSessionId != tripSessionId
        ) return false
        recoveryRequired = false
        expectedRecoveryTripSessionId = null
        recoveryCustodySceneSessionId = null
        return true
    }

    fun detach(sceneSessionId: String) {
        scenePins.remove(sceneSessionId)
        if (recoveryCustodySceneSessionId == sceneSessionId) recoveryCustodySceneSessionId = null
        // Authority is kept while an endpoint is still durable, so later acquires return to it.
        if (scenePins.isEmpty() && durableEndpointId == null) authorityEndpointId = null
    }
}
