/*
 * Enumerates traffic colors: a DEFAULT plus green, yellow and red.
 */
package com.velvenix.liveev.car

enum class CarTrafficColor { DEFAULT, GREEN, YELLOW, RED }
