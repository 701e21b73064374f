package com.velvenix.liveev.car

/** The identity of the pixel geometry a surface was inflated for. */
internal data class CarSurfaceGeometry(val widthPx: Int, val heightPx: Int, val dpi: Int)
