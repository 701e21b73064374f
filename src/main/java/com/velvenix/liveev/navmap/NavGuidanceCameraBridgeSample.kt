/*
 * A bridge sample is one of three results: a pose to apply, the live pose passed through, or Hold,
 * which carries no pose.
 */
package com.velvenix.liveev.navmap

internal sealed class NavGuidanceCameraBridgeSample {
    data class Apply(val pose: NavGuidanceCameraPose) : NavGuidanceCameraBridgeSample()
    data class Passthrough(val pose: NavGuidanceCameraPose) : NavGuidanceCameraBridgeSample()
    data object Hold : NavGuidanceCameraBridgeSample()
}
