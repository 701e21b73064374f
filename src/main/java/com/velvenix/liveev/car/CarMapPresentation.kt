package com.velvenix.liveev.car

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.widget.FrameLayout

/**
 * The Presentation that shows the car map on the virtual display. [root] exists from
 * construction, so the map and overlay views can be added to it before [show].
 */
class CarMapPresentation(outerContext: Context, display: Display) : Presentation(outerContext, display) {
    val root: FrameLayout = FrameLayout(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(root)
    }
}
