/*
 * Provides fixed pieces of Compose UI as lambda-valued properties that verification and
 * registration screens pass into the slots of other composables. Each property's receiver type
 * decides where it fits: RowScope lambdas match a Material3 Button's content slot, ColumnScope
 * lambdas match a Card's content, and plain lambdas match text field slots such as label and
 * supportingText. Because they live in an object, each lambda is created once and the same
 * instance is reused on every recomposition. None of them takes parameters or reads state, so what
 * they draw never changes.
 */
package pk.brinozo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pk.brinozo.ui.shcba.BilingualText

/**
 * Static composable content shared by the verification screens: button labels, field labels
 * and informational cards.
 */
object SharedScreenContent {
    /**
     * Fits a Button's content slot and puts the escaped symbol, the English word and the
     * second-script label into a single Text.
     */
    internal val backButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("\u2190 Back / \u0648\u0627\u067e\u0633")
    }

    /** Full-screen progress shown while the verification checks run. */
    internal val verificationProgress: @Composable (() -> Unit) = @Composable {
            // fillMaxSize with centered arrangement and alignment puts the spinner and caption in
            // the middle of whatever space the caller gives this lambda, so a small parent only
            // centers them within that parent.
            Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    // A fixed 12dp gap keeps the caption from touching the spinner, which is
                    // indeterminate and shows no progress value.
                    Spacer(Modifier.height(12.dp))
                    Text("Running verification checks\u2026 / \u062a\u0635\u062f\u06cc\u0642\u06cc \u062c\u0627\u0646\u0686 \u062c\u0627\u0631\u06cc \u06c1\u06d2\u2026")
                }
    }

    /**
     * Although it is meant for a card's ColumnScope, it wraps its content in its own Column, so
     * the 18dp padding and 10dp spacing apply inside the card whatever the card's own arrangement
     * is.
     */
    internal val whatHappensCard: @Composable (ColumnScope.() -> Unit) = @Composable {
            Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Gets both language strings plus a titleMedium style and bold weight; how the
                    // two strings are laid out is decided inside BilingualText.
                    BilingualText(
                                        english = "What happens",
                                        urdu = "\u06a9\u06cc\u0627 \u06c1\u0648\u06af\u0627",
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.Bold,
                                    )
                    // One Text holds six steps separated by \n, and the numbers are typed into the
                    // string, so adding or moving a step means renumbering the rest by hand.
                    Text("1. Scan the correct front and back side automatically.\n2. Extract English/Urdu identity data and the document portrait.\n3. Complete a randomized live-face challenge.\n4. Compare the live selfie 1:1 with the document portrait using OpenCV SFace.\n5. Keep the accepted live selfie as the protected registration face reference.\n6. Complete the ACME registration form.")
                }
    }

    /**
     * Uses the same layout as whatHappensCard except for an 8dp gap between the title and the
     * body.
     */
    internal val privacyCard: @Composable (ColumnScope.() -> Unit) = @Composable {
            Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    BilingualText(
                                        english = "Privacy",
                                        urdu = "\u0631\u0627\u0632\u062f\u0627\u0631\u06cc",
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.Bold,
                                    )
                    // Describes how images are stored, uploaded and deleted, but it is display
                    // text only; nothing in this object performs or checks those actions.
                    Text("Front/back identity images are kept in app-private storage for the configured registration retention period. The accepted registration live selfie is uploaded to the ACME portal as the protected face enrollment used for future 1:1 Identify Me checks; the local phone copy is deleted after successful submission. Fresh Identify Me probe selfies remain temporary. NADRA verification is used only when an authorized integration is enabled.")
                }
    }

    /**
     * Has no receiver, so it fits a text field's label slot rather than a Button or Card.
     */
    internal val cnicFieldLabel: @Composable (() -> Unit) = @Composable {
            Text("CNIC / NICOP / POC number")
    }

    internal val cnicFieldSupportingText: @Composable (() -> Unit) = @Composable {
            // Tells the user a matching rule; the comparison itself does not happen here.
            Text("This number must match the number read from the scanned identity card.")
    }

    internal val presentAddressLabel: @Composable (() -> Unit) = @Composable {
            Text("Present Address / \u0645\u0648\u062c\u0648\u062f\u06c1 \u067e\u062a\u06c1")
    }

    internal val permanentAddressLabel: @Composable (() -> Unit) = @Composable {
            Text("Permanent Address / \u0645\u0633\u062a\u0642\u0644 \u067e\u062a\u06c1")
    }

    /**
     * Button label for saving edited addresses, following the same RowScope pattern as
     * backButtonLabel.
     */
    internal val saveAddressCorrectionsLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Save address corrections / \u067e\u062a\u06c1 \u0645\u062d\u0641\u0648\u0638 \u06a9\u0631\u06cc\u06ba")
    }

    internal val documentIssueNotice: @Composable (ColumnScope.() -> Unit) = @Composable {
            // The 16dp padding sits on the Text itself, so a caller's card gets space around the
            // message without another wrapper.
            Text(text = "A document-validation issue was found. You may continue, but this attempt cannot become automatically VERIFIED unless the required checks are resolved.", modifier = Modifier.padding(16.dp))
    }

    internal val continueToLiveFaceLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Continue to live face check")
    }

    internal val recaptureBothSidesLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Recapture BOTH sides")
    }

    /**
     * Unlike the other cards, it adds no Column or title and passes the padding straight to
     * BilingualText.
     */
    internal val nadraNoticeCard: @Composable (ColumnScope.() -> Unit) = @Composable {
            BilingualText(
                            english = "NADRA verification is owned by the ACME portal. Your local identity match can continue to registration; the portal will apply the appropriate approval route after submission.",
                            urdu = "\u0646\u0627\u062f\u0631\u0627 \u06a9\u06cc \u062a\u0635\u062f\u06cc\u0642 ACME \u067e\u0648\u0631\u0679\u0644 \u06a9\u06d2 \u0630\u0631\u06cc\u0639\u06d2 \u06c1\u0648\u06af\u06cc\u06d4 \u0645\u0642\u0627\u0645\u06cc \u0634\u0646\u0627\u062e\u062a\u06cc \u0645\u06cc\u0686 \u06a9\u06d2 \u0628\u0639\u062f \u0631\u062c\u0633\u0679\u0631\u06cc\u0634\u0646 \u062c\u0627\u0631\u06cc \u0631\u06a9\u06be\u06cc \u062c\u0627 \u0633\u06a9\u062a\u06cc \u06c1\u06d2 \u0627\u0648\u0631 \u067e\u0648\u0631\u0679\u0644 \u0645\u0646\u0627\u0633\u0628 \u0645\u0646\u0638\u0648\u0631\u06cc \u06a9\u0627 \u0639\u0645\u0644 \u0646\u0627\u0641\u0630 \u06a9\u0631\u06d2 \u06af\u0627\u06d4",
                            modifier = Modifier.padding(16.dp),
                        )
    }

    /**
     * The continue, redo and cancel labels are Button content slots, each a single Text in the
     * same two-part form as backButtonLabel.
     */
    internal val continueRegistrationLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Continue registration / \u0631\u062c\u0633\u0679\u0631\u06cc\u0634\u0646 \u062c\u0627\u0631\u06cc \u0631\u06a9\u06be\u06cc\u06ba")
    }

    internal val redoVerificationLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Redo identity verification / \u062f\u0648\u0628\u0627\u0631\u06c1 \u062a\u0635\u062f\u06cc\u0642")
    }

    internal val cancelRegistrationLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("Cancel registration / \u0631\u062c\u0633\u0679\u0631\u06cc\u0634\u0646 \u0645\u0646\u0633\u0648\u062e \u06a9\u0631\u06cc\u06ba")
    }
}
