/*
 * Enumerates three guidance choices: continue, end the trip, or exit.
 */
package com.velvenix.liveev.car

enum class CarGuidanceAction { CONTINUE, END_TRIP, EXIT }
