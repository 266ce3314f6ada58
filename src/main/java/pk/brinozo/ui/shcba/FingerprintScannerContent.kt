/*
 * Holds ready-made Compose content for a fingerprint scanning screen: an explanatory card on
 * three-scan confirmation, a progress indicator for camera start-up, and text labels for restart,
 * retry, recalibrate and back actions. The RowScope-receiver lambdas have the same type as the
 * content parameter of Material3 buttons, while the plain lambdas fit any composable slot. No
 * state is kept, and each lambda is created once when the object initialises and then reused.
 */
package pk.brinozo.ui.shcba

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Suppress("unused")
internal object FingerprintScannerContent {
  /**
   * Left-aligned column with 5dp gaps holding a bold heading, body text and a smaller caveat line
   * in the muted colour.
   */
  internal val scanConfirmationInfo: @Composable () -> Unit = @Composable {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start) {
      Text(
        text = "3-scan fingerprint confirmation",
        color = ShcbaGreenDark,
        fontWeight = FontWeight.Bold,
      )
      // Fixed explanatory text only; nothing in this object runs the scans, the template
      // comparison or the scoring it describes.
      Text(
        text = "Each index finger is scanned three times. Each scan is internally a best-of-five high-resolution burst, and only the sharpest ridge-resolved frame can count. After all three scans exist, the app extracts fingerprint minutiae templates and compares 1↔2, 1↔3 and 2↔3. Only a complete 3/3 biometric consensus set is accepted.",
        color = ShcbaInk,
        style = MaterialTheme.typography.bodySmall,
      )
      Text(
        text = "The AFIS score is a local minutiae-template consistency check across the three captures. It is not the final Portal v1.28 member identity decision.",
        color = ShcbaMuted,
        style = MaterialTheme.typography.labelSmall,
      )
    }
  }

  /**
   * This label and the next differ only in wording and both use the dark green colour, unlike the
   * white labels further down.
   */
  internal val restartAllRegistrationScansLabel: @Composable RowScope.() -> Unit =
      @Composable
      {
        Text(
          text = "Restart all six registration scans",
          color = ShcbaGreenDark,
        )
      }

  internal val restartAllScansLabel: @Composable RowScope.() -> Unit =
      @Composable
      {
        Text(
          text = "Restart all six scans",
          color = ShcbaGreenDark,
        )
      }

  internal val retryCameraLabel: @Composable RowScope.() -> Unit =
      @Composable
      {
        Text(
          text = "Retry camera on this screen",
          color = Color.White,
        )
      }

  /**
   * Centred white spinner with a caption, using wider vertical padding than the info card.
   */
  internal val openingCameraIndicator: @Composable () -> Unit = @Composable {
    Column(modifier = Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment =
            Alignment.CenterHorizontally) {
      CircularProgressIndicator(color = Color.White, strokeWidth = 3.dp)
      Text(
        text = "Opening rear camera…",
        color = Color.White,
        style = MaterialTheme.typography.titleSmall,
      )
    }
  }

  /**
   * Uses the labelSmall style, so it renders smaller than the other white labels.
   */
  internal val recalibrateScannerLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Recalibrate scanner",
      color = Color.White,
      style = MaterialTheme.typography.labelSmall,
    )
  }

  /**
   * Bilingual back label; plainBackLabel is the English-only form, and backArrowLabel adds an
   * arrow and semibold weight.
   */
  internal val backLabel: @Composable RowScope.() -> Unit =
      @Composable
      {
        Text(
          text = "Back / واپس",
          color = Color.White,
        )
      }

  internal val plainBackLabel: @Composable RowScope.() -> Unit =
      @Composable
      {
        Text(
          text = "Back",
          color = Color.White,
        )
      }

  internal val backArrowLabel: @Composable RowScope.() -> Unit =
      @Composable
      {
        Text(
          text = "← Back / واپس",
          color = Color.White,
          fontWeight = FontWeight.SemiBold,
        )
      }
}
