/*
 * Passes each scan's file path, in list order, to compareThreeFingerprintMinutiae and returns its
 * result.
 */
package pk.brinozo.ui.shcba

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun acceptRegistrationConsensus(
    scans: SnapshotStateList<FingerConsensusScan>,
): MinutiaeTripleConsensus {
    val paths = scans.map { it.path }
    return compareThreeFingerprintMinutiae(paths)
}
