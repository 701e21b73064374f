package com.velvenix.liveev.navmap

/**
 * Build-time gate for render stats collection.
 */
const val navRenderStatsCollectionEnabled: Boolean = false
