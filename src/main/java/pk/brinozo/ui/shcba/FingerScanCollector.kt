package pk.brinozo.ui.shcba

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.Executor

/** Scans each index finger needs before the consensus runs. */
internal const val SCANS_PER_FINGER = 3

/**
 * The scanner's capture callback: each committed still of [spec]'s finger enters here as (path,
 * quality). The third scan runs [acceptRegistrationConsensus] on [consensusExecutor]; on a 3/3
 * consensus the best-quality scan goes to [onFingerCaptured] as (finger key, path, quality), while
 * a failed consensus deletes the three files so the finger is scanned again.
 */
internal class FingerScanCollector(
    private val spec: CaptureSpec,
    private val scans: SnapshotStateList<FingerConsensusScan>,
    private val latestPath: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val captureStage: MutableState<String>,
    private val consensusExecutor: Executor,
    private val mainExecutor: Executor,
    private val onFingerCaptured: (String, String, Double) -> Unit,
) : (String, Double) -> Unit {
    override fun invoke(path: String, quality: Double) {
        scans.add(FingerConsensusScan(path, quality))
        captureStage.value = "${spec.key} SCAN ${scans.size}/$SCANS_PER_FINGER"
        if (scans.size < SCANS_PER_FINGER) return
        // Busy until the consensus settles, so no burst adds a fourth scan meanwhile.
        busy.value = true
        captureStage.value = "${spec.key} CONSENSUS"
        consensusExecutor.execute {
            val consensus = acceptRegistrationConsensus(scans)
            mainExecutor.execute { settle(consensus) }
        }
    }

    private fun settle(consensus: MinutiaeTripleConsensus) {
        if (consensus.matched) {
            val labels = listOf("1↔2", "1↔3", "2↔3")
            for (i in scans.indices) {
                scans[i] = scans[i].copy(
                    comparisonLabels = labels,
                    afisScores = consensus.pairs.map { it.sourceAfisScore },
                    structuralScores = consensus.pairs.map { it.structuralScore },
                )
            }
            val best = scans.maxBy { it.quality }
            latestPath.value = best.path
            error.value = ""
            captureStage.value = "${spec.key} ACCEPTED"
            busy.value = false
            onFingerCaptured(spec.key, best.path, best.quality)
        } else {
            scans.forEach { runCatching { File(it.path).delete() } }
            scans.clear()
            error.value = consensus.message
            captureStage.value = "${spec.key} REJECTED"
            busy.value = false
        }
    }
}
