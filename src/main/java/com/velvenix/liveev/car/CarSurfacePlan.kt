package com.velvenix.liveev.car

/** What to do with the surface when a new one becomes available. */
internal object CarSurfacePlan {
  /** Without a display one is created. With a map and an unchanged
   * geometry only the surface is swapped; anything else (no map, or a
   * geometry change) tears the display down and rebuilds it. */
  fun step(
    hasDisplay: Boolean,
    hasMap: Boolean,
    current: CarSurfaceGeometry?,
    next: CarSurfaceGeometry,
  ): CarSurfaceStep = when {
    // This is checked first, so CREATE wins even when the map and geometry would allow a swap.
    !hasDisplay -> CarSurfaceStep.CREATE
    // A null current geometry never equals next, so it always rebuilds.
    hasMap && current == next -> CarSurfaceStep.SWAP_SURFACE
    else -> CarSurfaceStep.REBUILD
  }
}
