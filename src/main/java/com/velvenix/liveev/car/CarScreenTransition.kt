package com.velvenix.liveev.car

// How the next pushed screen replaces the current stack.
enum class CarScreenTransition {
    NONE,
    POP_TO_ROOT_PUSH_PREVIEW,
    POP_TO_ROOT_PUSH_GUIDANCE,
    /**
     * Unlike the other POP_TO_ROOT values, this one only pops and pushes nothing.
     */
    POP_TO_ROOT,
}
