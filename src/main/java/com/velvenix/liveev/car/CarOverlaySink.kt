/*
 * Receives each CarOverlayModel the overlays should draw.
 */
package com.velvenix.liveev.car

interface CarOverlaySink {
    fun render(model: CarOverlayModel)
}
