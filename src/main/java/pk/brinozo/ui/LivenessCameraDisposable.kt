/*
 * Tears down the liveness camera when its Compose effect leaves, in this order: detach the
 * analyzer, unbind the controller, close the face detector, then shut down the analysis executor.
 */
package pk.brinozo.ui

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.mlkit.vision.face.FaceDetector
import java.util.concurrent.ExecutorService

private class LivenessCameraDisposable(
    private val scope: DisposableEffectScope,
    private val detector: FaceDetector,
    private val analysisExecutor: ExecutorService,
    private val controller: LifecycleCameraController,
) : DisposableEffectResult {
    override fun dispose() {
        // Only the two controller calls are wrapped in runCatching, so an exception from
        // detector.close() would skip the executor shutdown.
        runCatching { controller.clearImageAnalysisAnalyzer() }
        runCatching { controller.unbind() }
        detector.close()
        analysisExecutor.shutdown()
    }
}
