package com.velvenix.liveev.trip

/** The native guidance actuation reported after executing a staged command, with its string
 * wire token. */
enum class NavigationTripGuidanceActuation(val wire: String) {
    /**
     * executorFailed and noExecutor are the same strings the terminal refusal enum uses.
     */
    EXECUTOR_RAN("executorRan"),
    EXECUTOR_FAILED("executorFailed"),
    NO_EXECUTOR("noExecutor"),
}
