package com.velvenix.liveev.trip

/**
 * A journal request or snapshot that is refused; [code] is the error code answered on the channel
 * (malformed_request, malformed_snapshot, unsupported_version, journal_counter_overflow).
 */
internal class ActiveTripJournalRequestError(val code: String, message: String) : Exception(message)
