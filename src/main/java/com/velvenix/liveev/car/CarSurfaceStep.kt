/*
 * Names the three outcomes CarSurfacePlan.step picks for a new surface.
 */
package com.velvenix.liveev.car

internal enum class CarSurfaceStep { CREATE, SWAP_SURFACE, REBUILD }
