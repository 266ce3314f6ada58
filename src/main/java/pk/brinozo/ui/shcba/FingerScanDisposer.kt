/*
 * Serves as a Compose disposable-effect result: when the effect leaves composition, dispose reads
 * both latest paths at that moment and removes files of the other scans.
 */
package pk.brinozo.ui.shcba

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

/** On disposal, deletes every scan file except the latest right and left captures. */
internal class FingerScanDisposer(
    private val rightScans: SnapshotStateList<FingerConsensusScan>,
    private val leftScans: SnapshotStateList<FingerConsensusScan>,
    private val latestRightPath: State<String?>,
    private val latestLeftPath: State<String?>,
    scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        // Null latest paths are dropped, so with neither set, every listed scan file is deleted.
        val keep = listOfNotNull(
            latestRightPath.value,
            latestLeftPath.value,
        ).toSet()
        (rightScans.toList() + leftScans.toList()).forEach { scan ->
            if (scan.path !in keep) {
                // A thrown error is caught so the remaining files still get their turn; a false
                // return from delete is ignored.
                runCatching { File(scan.path).delete() }
            }
        }
    }
}
