/*
 * Checks that when CameraCapturePane's side changes from FRONT to BACK, its camera PreviewView is
 * replaced by a new one bound to a different controller. The on-screen prompt changes to match the
 * new side.
 */
package pk.brinozo.ui

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraCapturePaneTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun turningToTheBackShowsANewPreviewOnItsOwnController() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // This is a snapshot state, so assigning side further down recomposes the pane.
        var side by mutableStateOf(DocumentSide.FRONT)
        activity.setContent { CameraCapturePane("Scan the card", "Hold it inside the frame.", side, onCaptured = {}) }
        compose.onNodeWithText("SHOW FRONT", substring = true).assertExists()
        // single() also asserts that exactly one PreviewView is in the view tree at this point.
        val front = previews(activity.window.decorView).single()

        side = DocumentSide.BACK
        compose.onNodeWithText("SHOW BACK", substring = true).assertExists()
        val back = previews(activity.window.decorView).single()
        assertNotSame(front, back)
        assertNotSame(front.controller, back.controller)
    }

    /**
     * Walks the view tree depth first and collects every PreviewView found under the given view.
     */
    private fun previews(view: View): List<PreviewView> = when (view) {
        is PreviewView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { previews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
