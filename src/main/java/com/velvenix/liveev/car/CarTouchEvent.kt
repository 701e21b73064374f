package com.velvenix.liveev.car

/** One synthesized touch event, ready for the touch sink. */
data class CarTouchEvent(
    val action: Int,
    val actionIndex: Int,
    val downTime: Long,
    val eventTime: Long,
    val pointers: List<CarTouchPointer>,
) {
    /** The MotionEvent action field: the action with the pointer index packed above it. */
    val motionAction: Int
        get() = action or (actionIndex shl CarTouchSynth.ACTION_POINTER_INDEX_SHIFT)
}
