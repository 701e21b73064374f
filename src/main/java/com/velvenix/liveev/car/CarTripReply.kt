/*
 * A call ends in a success value, an error with a code and an optional message, or not
 * implemented.
 */
package com.velvenix.liveev.car

sealed class CarTripReply {
    data class Success(val value: Any?) : CarTripReply()
    data class Error(val code: String, val message: String?) : CarTripReply()
    object NotImplemented : CarTripReply()
}
