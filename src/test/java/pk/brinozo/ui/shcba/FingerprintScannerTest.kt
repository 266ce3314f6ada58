/*
 * Renders FingerprintScanner under Robolectric, where no camera frames arrive. It checks the
 * first-scan header and the camera-state message, and that the back button calls onBack exactly
 * once.
 */
package pk.brinozo.ui.shcba

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FingerprintScannerTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun withoutCameraFramesTheScannerShowsTheCameraStateAndGoesBack() {
        var backs = 0
        // The empty compose rule reads whatever content is set on this activity.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ShcbaTheme { FingerprintScanner(onFingerCaptured = { _, _, _ -> }, onBack = { backs++ }) }
        }
        compose.onNodeWithText("Right index finger • scan 1 of 3").assertExists()
        compose.onNodeWithText("Camera not bound", substring = true).assertExists()
        // The button is scrolled into view first, because the click needs the node to be on
        // screen.
        compose.onNodeWithText("Back / واپس").performScrollTo().performClick()
        assertEquals(1, backs)
    }
}
