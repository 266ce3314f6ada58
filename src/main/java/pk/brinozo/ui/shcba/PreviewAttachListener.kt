/*
 * Mirrors the preview view's window attachment into two Compose states: attaching sets only the
 * attached flag, while detaching clears both flags.
 */
package pk.brinozo.ui.shcba

import android.view.View
import androidx.compose.runtime.MutableState

internal class PreviewAttachListener(
    private val previewAttached: MutableState<Boolean>,
    private val previewStreaming: MutableState<Boolean>,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        previewAttached.value = true
    }

    override fun onViewDetachedFromWindow(v: View) {
        previewAttached.value = false
        // Streaming is forced false because the view has left the window.
        previewStreaming.value = false
    }
}
