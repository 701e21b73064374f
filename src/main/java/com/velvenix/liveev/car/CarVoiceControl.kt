package com.velvenix.liveev.car

/** Contract: [silence] cuts car voice output. */
interface CarVoiceControl { fun silence() }
