/*
 * Tracks, per endpoint id, which EngineEndpointIdentity is current and what authority it holds.
 * register must come first: it makes an identity current, wipes a replaced identity's capabilities
 * and grants, and resets the new identity's pre-run set. A headless identity must then mark both
 * pre-run capabilities before grantHeadless succeeds, while a UI identity needs only authorizeUi;
 * permitsTripService reports the outcome. Every operation rejects an identity that is no longer
 * current, and invalidate retires only the current one.
 */
package com.velvenix.liveev.trip

import java.util.HashMap
import java.util.HashSet

/** Bootstrap authority bookkeeping per engine endpoint. */
class EngineBootstrapAuthorityState {
  private val currentByEndpointId = HashMap<String, EngineEndpointIdentity>()
  private val preRunByIdentity = HashMap<EngineEndpointIdentity, MutableSet<String>>()
  private val headlessGrants = HashSet<EngineEndpointIdentity>()
  private val authorizedUi = HashSet<EngineEndpointIdentity>()

  /**
   * Starting a later owner for the same endpoint handle invalidates every prior authority for that
   * handle.
   */
  fun register(identity: EngineEndpointIdentity) {
    val previous = currentByEndpointId[identity.endpointId]
    if (previous != null && previous != identity) {
      preRunByIdentity.remove(previous)
      headlessGrants.remove(previous)
      authorizedUi.remove(previous)
    }
    currentByEndpointId[identity.endpointId] = identity
    // Re-registering the same identity also clears its marked capabilities, though its existing
    // grants survive.
    preRunByIdentity[identity] = HashSet()
  }

  fun markPreRunCapability(
    capability: String,
    identity: EngineEndpointIdentity,
  ): Boolean {
    // Unknown capability names and stale identities are rejected, and a repeated mark is harmless
    // because the set ignores duplicates.
    if (capability !in PRE_RUN_CAPABILITIES || currentByEndpointId[identity.endpointId] != identity) return false
    preRunByIdentity.getOrPut(identity) { HashSet() }.add(capability)
    return true
  }

  /** Grants headless authority only once every pre-run capability is marked and all checks passed. */
  fun grantHeadless(
    identity: EngineEndpointIdentity,
    generatedPlugins: Boolean,
    navVoice: Boolean,
    lifetimeObserver: Boolean,
  ): Boolean {
    if (identity.role != EngineEndpointRole.HEADLESS || currentByEndpointId[identity.endpointId] != identity) {
      return false
    }
    // This compares whole sets, so marking only one of the two capabilities returns false.
    if (preRunByIdentity[identity] != PRE_RUN_CAPABILITIES) return false
    if (!generatedPlugins || !navVoice || !lifetimeObserver) return false
    headlessGrants += identity
    return true
  }

  fun authorizeUi(identity: EngineEndpointIdentity): Boolean {
    if (identity.role != EngineEndpointRole.UI || currentByEndpointId[identity.endpointId] != identity) return false
    authorizedUi += identity
    return true
  }

  fun permitsTripService(identity: EngineEndpointIdentity): Boolean =
    currentByEndpointId[identity.endpointId] == identity && when (identity.role) {
      EngineEndpointRole.HEADLESS -> identity in headlessGrants
      EngineEndpointRole.UI -> identity in authorizedUi
    }

  fun hasHeadlessGrant(identity: EngineEndpointIdentity): Boolean =
    identity.role == EngineEndpointRole.HEADLESS &&
      currentByEndpointId[identity.endpointId] == identity &&
      identity in headlessGrants

  fun invalidate(identity: EngineEndpointIdentity) {
    // A stale identity cannot evict the endpoint's newer owner.
    if (currentByEndpointId[identity.endpointId] != identity) return
    currentByEndpointId -= identity.endpointId
    preRunByIdentity -= identity
    headlessGrants -= identity
    authorizedUi -= identity
  }

  companion object {
    val PRE_RUN_CAPABILITIES = setOf("activeTripJournal", "backgroundLocation")
  }
}
