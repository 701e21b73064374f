/*
 * Plain mutable Int counters, each starting at zero, that tally pruned obsolete-epoch bridge
 * frames and corner-fillet duplicate outcomes; nothing here resets them.
 */
package com.velvenix.liveev.navmap

/**
 * Cumulative keyframe ingest diagnostic counters.
 */
internal class NavKeyframeIngestStats {
    var continuityBridgeObsoleteEpochFramesPruned: Int = 0
    var cornerFilletDuplicateCoalesces: Int = 0
    var cornerFilletDuplicateSuppressionTransfers: Int = 0
    var cornerFilletLateDuplicateDiscards: Int = 0
    var cornerFilletLateSuccessorSuppressions: Int = 0
}
