/*
 * Stops watching the preview stream when its Compose effect ends, by removing the attach-state
 * listener from the PreviewView and the observer from its previewStreamState LiveData.
 */
package pk.brinozo.ui.shcba

import android.view.View
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer

class DisposeStreamObserver(
    private val previewView: PreviewView,
    private val listener: View.OnAttachStateChangeListener,
    private val streamObserver: Observer<PreviewView.StreamState>
) : DisposableEffectResult {
    override fun dispose() {
        previewView.removeOnAttachStateChangeListener(listener)
        previewView.previewStreamState.removeObserver(streamObserver)
    }
}
