package com.velvenix.liveev.car

/**
 * Where synthesized touch events are delivered, e.g. CarTouchInjector.
 */
fun interface CarTouchSink {
    /**
     * Receives one batch in emission order.
     */
    fun dispatch(events: List<CarTouchEvent>)
}
