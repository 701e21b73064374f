package com.velvenix.liveev.trip

/**
 * The guidance-executor owner discriminator, with its string wire token.
 */
enum class NavigationTripGuidanceExecutorOwner(val wire: String) {
    /**
     * The only constant, so any other wire token has no match here.
     */
    LEGACY_PHONE("legacyPhone");
}
