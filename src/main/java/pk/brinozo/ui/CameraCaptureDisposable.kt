/*
 * Tears down document-camera capture when its Compose effect leaves: it raises the shared disposed
 * flag, then detaches the analyzer, unbinds the controller, closes the side classifier and shuts
 * down the analysis executor.
 */
package pk.brinozo.ui

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref
import pk.brinozo.document.LiveDocumentSideClassifier

private class CameraCaptureDisposable(
    private val disposed: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val analysisExecutor: ExecutorService,
    private val controller: LifecycleCameraController,
    private val sideClassifier: LiveDocumentSideClassifier,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is set first so any code that reads it sees disposal before teardown begins.
        disposed.element = true
        // Each step is wrapped in runCatching so a failure in one does not skip the ones after it;
        // the executor shutdown is not wrapped.
        runCatching { controller.clearImageAnalysisAnalyzer() }
        runCatching { controller.unbind() }
        runCatching { sideClassifier.close() }
        analysisExecutor.shutdown()
    }
}
