/*
 * Runs the registration screens inside MainActivity against the shared ShcbaAppViewModel. verify
 * enters a finished identity verification, and toStep fills every draft field before advancing to
 * a given step. Each test then works the screen through compose test nodes and checks the
 * resulting view-model state. Steps are reached by calling nextRegistrationStep, so the draft that
 * toStep fills must satisfy each step's checks along the way.
 */
package pk.brinozo.ui

import android.Manifest
import android.app.DatePickerDialog
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import android.content.DialogInterface
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pk.brinozo.MainActivity
import pk.brinozo.VerificationViewModel
import pk.brinozo.app.AppRoute
import pk.brinozo.app.RegistrationStep
import pk.brinozo.app.ShcbaAppViewModel
import pk.brinozo.app.settle
import pk.brinozo.model.CnicData
import pk.brinozo.model.DocumentAnalysis
import pk.brinozo.model.FaceMatchResult
import pk.brinozo.model.IdentityDocumentType
import pk.brinozo.model.ImageQuality
import pk.brinozo.model.VerificationState

/** The IDENTITY_VERIFICATION and REGISTRATION screens inside the app. */
@RunWith(RobolectricTestRunner::class)
class RegistrationScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use asks the provider again and receives the activity's single instance.
     */
    private val vm get() = ViewModelProvider(rule.activity)[ShcbaAppViewModel::class.java]

    /**
     * Writes three bytes so that the returned path names a file that exists.
     */
    private fun image(name: String) = File(rule.activity.filesDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }.absolutePath

    /** A passed verification, as VerificationViewModel leaves it on its RESULT step. */
    private fun verify() {
        // One quality record serves both the front and the back slots of the analysis.
        val quality = ImageQuality(blurVariance = 200.0, meanBrightness = 120.0, passed = true, notes = emptyList())
        val data = CnicData(
            documentType = IdentityDocumentType.CNIC, cnicNumber = "42101-1234567-1", name = "Sana Iqbal",
            fatherOrHusbandName = "Iqbal Ahmed", gender = "Female", dateOfBirth = "01-01-1990",
            presentAddress = "House 5, Clifton, Karachi",
        )
        val analysis = DocumentAnalysis(
            data, quality, quality, qrRawValue = null, qrConsistentWithCnic = null, dateConsistency = true, notExpired = true,
            portraitFound = true, captureRequirementsPassed = true, documentChecksPassed = true, notes = emptyList(),
        )
        // Enters the state as it stands at the RESULT step; the entered number is the dashed CNIC
        // with its dashes removed.
        vm.verificationCompleted(
            VerificationState(
                step = VerificationState.Step.RESULT, enteredIdentityNumber = "4210112345671",
                frontPath = image("front.jpg"), backPath = image("back.jpg"), selfiePath = image("selfie.jpg"),
                document = analysis, livenessPassed = true, faceMatch = FaceMatchResult(0.62, 0.36, true),
            ),
        )
        // Waits for the screens to recompose on the new state before any assertion runs.
        rule.waitForIdle()
    }

    private fun toStep(step: RegistrationStep) {
        // Fills every field the later steps read, so each nextRegistrationStep call can pass that
        // step's validation.
        vm.updateDraft {
            it.copy(
                bloodGroup = "O+", officeAddress = "Room 4, City Courts", cellNumber1 = "03001234567",
                emailAddress = "sana@example.com", division = "Karachi", district = "Karachi South", city = "Karachi",
                subDistrict = "Saddar", sindhBarCouncilLedgerNumber = "L-1", barAssociationMembershipNumber = "B-2",
                lowerCourtEnrolmentDate = "01-02-2015", highCourtEnrolmentDate = "01-02-2018",
            )
        }
        // ordinal counts steps from the first, so a step with ordinal 2 takes two calls.
        repeat(step.ordinal) { vm.nextRegistrationStep() }
        rule.waitForIdle()
        // Fails here, rather than in a later assertion, if some step's validation held the flow
        // back.
        assertEquals(step, vm.state.value.registrationStep)
    }

    /** Clicks a node, scrolled into view first when it sits in a scrolling column. */
    private fun click(text: String, scroll: Boolean = true) =
        rule.onNodeWithText(text).let { if (scroll) it.performScrollTo() else it }.performClick()

    @Test
    fun consentNeedsTheIdentityNumber() {
        vm.beginRegistration(); settle()
        rule.waitForIdle()
        // Tapping consent with the number field empty only shows a prompt and starts nothing.
        click("I agree, start scanning")
        rule.onNodeWithText("Enter your CNIC/NICOP/POC number before scanning the card.").assertExists()
        // The screen's single text input takes the dashed number.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("42101-1234567-1")
        click("I agree, start scanning")
        val verification = ViewModelProvider(rule.activity)[VerificationViewModel::class.java]
        assertEquals(VerificationState.Step.SCAN_FRONT, verification.state.value.step)
        // The verification model receives the number with its dashes stripped.
        assertEquals("4210112345671", verification.state.value.enteredIdentityNumber)
    }

    @Test
    fun personalStepShowsItsValidationMessageUntilABloodGroupIsChosen() {
        verify()
        // Clears the blood group so the personal step's validation has something to report.
        vm.updateDraft { it.copy(bloodGroup = "") }
        rule.onNodeWithText("Applicant name: Sana Iqbal").assertExists()
        // Next is clicked without scrolling, as it does not sit in the scrolling column.
        click("Next", scroll = false)
        rule.onNodeWithText("• Select a blood group.").assertExists()
        click("O+")
        click("Next", scroll = false)
        // Once a group is picked, the same Next click moves the flow on.
        assertEquals(RegistrationStep.CONTACT, vm.state.value.registrationStep)
    }

    @Test
    fun contactListsFollowTheChosenDivisionAndDistrict() {
        verify()
        toStep(RegistrationStep.CONTACT)
        // Clears the location fields that toStep filled, so every list starts from an empty
        // choice.
        vm.updateDraft { it.copy(division = "", district = "", city = "", subDistrict = "") }
        rule.waitForIdle()
        // Several nodes read Karachi; the first one is clicked.
        rule.onAllNodesWithText("Karachi")[0].performScrollTo().performClick()
        click("Karachi South")
        // After Karachi South is picked, Hyderabad appears exactly once on the screen.
        rule.onAllNodesWithText("Hyderabad").assertCountEquals(1)
        click("Saddar")
        // Qasimabad is not offered for the chosen district.
        rule.onNodeWithText("Qasimabad").assertDoesNotExist()
        val draft = vm.state.value.draft
        assertEquals(listOf("Karachi", "Karachi South", "Saddar"), listOf(draft.division, draft.district, draft.subDistrict))
        // Choosing another division clears the district and sub-district picked under the old one.
        click("Hyderabad")
        assertEquals("" to "", vm.state.value.draft.let { it.district to it.subDistrict })
    }

    @Test
    fun enrolmentDateComesFromThePicker() {
        verify()
        toStep(RegistrationStep.PROFESSIONAL)
        rule.onNodeWithContentDescription("Pick Lower Court enrolment date (DD-MM-YYYY)").performScrollTo().performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so month 2 is March and the date is 5 March 2016.
        dialog.updateDate(2016, 2, 5)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitForIdle()
        assertEquals("05-03-2016", vm.state.value.draft.lowerCourtEnrolmentDate)
        // The picked date is also shown in the date's text field.
        rule.onNode(hasSetTextAction() and hasText("05-03-2016")).assertExists()
    }

    @Test
    fun sponsorSearchSelectsProposerAndSeconder() {
        verify()
        toStep(RegistrationStep.SPONSORS)
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("Khan")
        click("Search")
        // Lets the search finish before its result buttons are clicked.
        settle()
        click("Proposer")
        rule.onNodeWithText("Proposer: Ayesha Khan").assertExists()
        // Choosing Proposer stores the found member's id in the draft.
        assertEquals("m1", vm.state.value.draft.proposerMemberId)
        click("Clear sponsors")
        // Clearing sponsors sets the proposer id back to null.
        assertEquals(null, vm.state.value.draft.proposerMemberId)
    }

    @Test
    fun completeDraftIsSubmitted() {
        verify()
        toStep(RegistrationStep.SECURITY)
        // Password and confirmation are given the same value, so the submit check can pass.
        rule.onNode(hasText("Password") and hasSetTextAction()).performScrollTo().performTextInput("secret123")
        rule.onNode(hasText("Confirm password") and hasSetTextAction()).performScrollTo().performTextInput("secret123")
        click("Submit registration", scroll = false)
        settle()
        // After submission settles, the app route moves to SUBMITTED.
        assertEquals(AppRoute.SUBMITTED, vm.state.value.route)
    }

    @Test
    fun biometricStepTakesTheScannersAcceptedFingerAndResets() {
        // Granting the camera permission beforehand means the biometric step does not stop to ask
        // for it.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        verify()
        // Replaces the app content with the biometric step alone, fed with the draft from the view
        // model's state.
        rule.activity.setContent { Column { BiometricStep(vm.state.collectAsState().value.draft, vm) } }
        rule.waitForIdle()
        rule.onNodeWithText("Left index: not captured").assertExists()
        val scan = image("left.jpg")
        // What the scanner hands on once three scans of a finger agree.
        vm.setFingerCapture("LEFT_INDEX", scan, 82.0)
        // The quality of 82.0 is shown as a whole number.
        rule.onNodeWithText("Left index: captured (quality 82)").assertExists()
        click("Reset fingerprints", scroll = false)
        rule.onNodeWithText("Left index: not captured").assertExists()
        // Resetting deletes the captured image file, not just the draft entry.
        assertEquals(false, File(scan).exists())
    }
}
