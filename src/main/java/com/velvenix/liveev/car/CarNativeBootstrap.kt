package com.velvenix.liveev.car

/**
 * Transport-free contract for the single native-bootstrap receipt.
 *
 * The receipt is an explicit allowlist: any capability of
 * [requiredCapabilities] reported not-granted makes the receipt not ready.
 */
internal object CarNativeBootstrap {

  /** Method name of the bootstrap call. */
  const val METHOD: String = "nativeBootstrap"

  /** Contract version carried in the request and echoed in the reply. */
  const val SCHEMA_VERSION: Int = 1

  /** The closed allowlist of capabilities the receipt reports on. */
  val requiredCapabilities: List<String> =
    listOf("activeTripJournal", "backgroundLocation", "generatedPlugins", "navVoice", "lifetimeObserver")

  /**
   * True when [arguments] is exactly the versioned request contract this
   * slice speaks: `{ schemaVersion: 1, requiredCapabilities: [...] }`.
   */
  @Suppress("UNCHECKED_CAST")
  fun requestIsValid(arguments: Any?): Boolean {
    val map = arguments as? Map<String, Any?> ?: return false
    // The key set must match exactly; an extra key or a missing one fails the request.
    if (map.keys != setOf("schemaVersion", "requiredCapabilities")) return false
    val version = map["schemaVersion"]
    // Only integral numbers pass: a Double or Float is refused even when whole, so 1.0 fails while
    // 1 or 1L passes.
    if (version !is Number || version is Double || version is Float) return false
    if (version.toInt() != SCHEMA_VERSION) return false
    val requested = map["requiredCapabilities"] as? List<Any?> ?: return false
    // List equality is exact and ordered, so the same names in another order, a missing name or an
    // extra name all fail.
    return requested == requiredCapabilities
  }

  /**
   * The receipt [requiredCapabilities] each run through [granted]
   * (capability name -> native grant; absent means withheld). Ready only
   * when every capability of the closed allowlist is granted — while the
   * reported map always carries the full fixed [requiredCapabilities] key
   * set.
   */
  fun readyPayload(granted: Map<String, Boolean>): Map<String, Any> {
    // Insertion order keeps the reported map in allowlist order.
    val capabilities = LinkedHashMap<String, Boolean>()
    for (capability in requiredCapabilities) {
      // An absent entry and an explicit false both report false, so a capability is granted only
      // by an explicit true.
      capabilities[capability] = granted[capability] == true
    }
    return mapOf(
      "schemaVersion" to SCHEMA_VERSION,
      "ready" to (capabilities.values.all { it }),
      "capabilities" to capabilities,
    )
  }
}
