/*
 * Converts each synthesized CarTouchEvent into a platform MotionEvent and dispatches it to one
 * view. Pointer coordinates arrive in screen space, and each batch subtracts the view's current
 * on-screen position so the view receives local coordinates. Each MotionEvent is recycled after
 * dispatch, even when the view throws.
 */
package com.velvenix.liveev.car

import android.view.InputDevice
import android.view.MotionEvent
import android.view.View

/**
 * Turns synthesized events into MotionEvents and dispatches them to the target view,
 * shifted by the view's on-screen offset.
 */
class CarTouchInjector(private val target: View) : CarTouchSink {
    /**
     * Scratch array filled by getLocationOnScreen and reused for every batch.
     */
    private val location = IntArray(2)

    override fun dispatch(events: List<CarTouchEvent>) {
        if (events.isEmpty()) return
        // Read the view's position at dispatch time, since it can move between batches.
        target.getLocationOnScreen(location)
        val offsetX = location[0].toFloat()
        val offsetY = location[1].toFloat()
        for (event in events) {
            val motionEvent = obtain(event)
            // Example: for a view at (100, 40), a pointer at screen (150, 90) arrives at (50, 50).
            motionEvent.offsetLocation(-offsetX, -offsetY)
            try {
                target.dispatchTouchEvent(motionEvent)
            } finally {
                motionEvent.recycle()
            }
        }
    }

    /**
     * Every pointer is reported as a finger with pressure 1 and size 1, keeping the synthesized
     * ids so the pointer indices stay consistent.
     */
    private fun obtain(event: CarTouchEvent): MotionEvent {
        val size = event.pointers.size
        val properties =
            Array(size) { index ->
                MotionEvent.PointerProperties().apply {
                    id = event.pointers[index].id
                    toolType = MotionEvent.TOOL_TYPE_FINGER
                }
            }
        val coords =
            Array(size) { index ->
                MotionEvent.PointerCoords().apply {
                    x = event.pointers[index].x
                    y = event.pointers[index].y
                    pressure = 1f
                    this.size = 1f
                }
            }
        return MotionEvent.obtain(
            event.downTime,
            event.eventTime,
            event.motionAction,
            size,
            properties,
            coords,
            0,
            0,
            1f,
            1f,
            0,
            0,
            InputDevice.SOURCE_TOUCHSCREEN,
            0,
        )
    }
}
