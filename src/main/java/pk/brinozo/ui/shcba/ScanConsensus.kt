/*
 * Maps the scans to their paths in list order, passes them to compareThreeFingerprintMinutiae, and
 * returns its consensus.
 */
package pk.brinozo.ui.shcba

import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun computeScanConsensus(
    scans: SnapshotStateList<FingerConsensusScan>,
): MinutiaeTripleConsensus = compareThreeFingerprintMinutiae(scans.map { it.path })
