/*
 * Tears down image analysis when its Compose effect ends: the analyzer is detached from the use
 * case, both analyzers are reset, and then the executor that ran them is stopped.
 */
package pk.brinozo.ui.shcba

import androidx.compose.runtime.DisposableEffectResult

internal class DisposeAnalysis(
    private val imageAnalysis: androidx.camera.core.ImageAnalysis,
    private val guidedAnalyzer: GuidedFingerprintAnalyzer,
    private val identityProbeAnalyzer: IdentityProbeAnalyzer,
    private val analysisExecutor: java.util.concurrent.ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        imageAnalysis.clearAnalyzer()
        guidedAnalyzer.reset()
        identityProbeAnalyzer.reset()
        // shutdownNow interrupts any analysis task still running and drops queued ones, so it runs
        // last, after clearAnalyzer has stopped new frames being handed over.
        analysisExecutor.shutdownNow()
    }

}
