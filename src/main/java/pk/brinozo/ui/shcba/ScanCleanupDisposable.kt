/*
 * Acts as the disposal half of a Compose DisposableEffect, removing scan files on disk that
 * neither hand keeps as its latest.
 */
package pk.brinozo.ui.shcba

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

/** Deletes scan files dropped during enrollment when the wizard screen is disposed. */
internal class ScanCleanupDisposable(
    private val rightScans: SnapshotStateList<FingerConsensusScan>,
    private val leftScans: SnapshotStateList<FingerConsensusScan>,
    private val latestRightPath: State<String?>,
    private val latestLeftPath: State<String?>,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    /**
     * Each delete runs inside runCatching, so one failing file does not stop the rest.
     */
    override fun dispose() {
        // Null latest paths are dropped, so if both are null, every listed scan file is deleted.
        val keep = listOfNotNull(latestRightPath.value, latestLeftPath.value).toSet()
        (rightScans.toList() + leftScans.toList()).forEach { scan ->
            if (scan.path !in keep) runCatching { File(scan.path).delete() }
        }
    }
}
