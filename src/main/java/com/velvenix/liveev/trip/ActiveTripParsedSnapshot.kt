package com.velvenix.liveev.trip

import java.util.LinkedHashMap

/** Parsed snapshot object plus its durable identity. */
internal class ActiveTripParsedSnapshot(
  val obj: LinkedHashMap<String, Any?>,
  val identity: ActiveTripDurableIdentity,
)
