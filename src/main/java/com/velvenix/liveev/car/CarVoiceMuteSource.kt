package com.velvenix.liveev.car

/**
 * A subsystem that wants to gate car voice output. [muted] true means "suppress earcons / cues
 * from this source while active".
 */
interface CarVoiceMuteSource {
    val source: String
    /**
     * Mutable so a source can toggle its gate without being replaced.
     */
    var muted: Boolean
}
