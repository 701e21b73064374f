package com.velvenix.liveev.trip

import java.io.IOException

/** Thrown while the active-trip journal can't be accessed because the device is locked. */
internal class ActiveTripJournalAccessUnavailableException : IOException(
    "The active-trip journal is unavailable until this device is unlocked.",
)
