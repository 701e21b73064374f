package com.velvenix.liveev.car

/** Kind of a delivered fix. */
enum class CarFixKind { REAL, SEED, SYNTHETIC }
