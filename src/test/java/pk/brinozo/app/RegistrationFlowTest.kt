/*
 * Tests the member registration form of ShcbaAppViewModel after a finished identity verification.
 * verification builds a passing VerificationState, and verificationCompleted copies its card data
 * into the draft; nextRegistrationStep then validates each form step before the next one opens.
 * Other tests cover submission and the stored receipt, draft restore, queued attempt updates in
 * shared preferences, status lookup and member search. What one view model persists is checked by
 * creating another.
 */
package pk.brinozo.app

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pk.brinozo.model.CnicData
import pk.brinozo.model.DocumentAnalysis
import pk.brinozo.model.FaceMatchResult
import pk.brinozo.model.IdentityDocumentType
import pk.brinozo.model.ImageQuality
import pk.brinozo.model.RegistrationAttemptUpdate
import pk.brinozo.model.RegistrationDraft
import pk.brinozo.model.VerificationState

@RunWith(RobolectricTestRunner::class)
class RegistrationFlowTest {
    /**
     * A RESULT state as the verification flow would hand it back: the front, back and selfie paths
     * point at small files, the entered number is the card number without dashes, and a similarity
     * of 0.71 is over the 0.5 threshold, so matched is true.
     */
    private fun verification(): VerificationState {
        val quality = ImageQuality(blurVariance = 150.0, meanBrightness = 120.0, passed = true, notes = emptyList())
        val data = CnicData(
            documentType = IdentityDocumentType.CNIC, cnicNumber = "42101-7654321-2", name = "Sana Iqbal",
            fatherOrHusbandName = "Iqbal Ahmed", gender = "Female", dateOfBirth = "01-01-1990",
            presentAddress = "House 3, Clifton, Karachi",
        )
        return VerificationState(
            step = VerificationState.Step.RESULT, enteredIdentityNumber = "4210176543212",
            frontPath = selfieFile("front.jpg").path, backPath = selfieFile("back.jpg").path, selfiePath = selfieFile().path,
            document = DocumentAnalysis(data, quality, quality, null, null, null, null, true, captureRequirementsPassed = true, documentChecksPassed = true, notes = emptyList()),
            livenessPassed = true, faceMatch = FaceMatchResult(similarity = 0.71, threshold = 0.5, matched = true),
        )
    }

    /**
     * Starts registration and feeds in the finished verification; the draft then holds the name
     * and number from the card.
     */
    private fun registering(): ShcbaAppViewModel = newViewModel().apply {
        beginRegistration(); settle()
        verificationCompleted(verification())
    }

    /**
     * Every contact field with a value that passes the checks; the tests copy it and break one
     * field at a time.
     */
    private val contact: (RegistrationDraft) -> RegistrationDraft = {
        it.copy(
            officeAddress = "Office 4, City Court", cellNumber1 = "+92 300 1234567", emailAddress = "sana@example.com",
            division = "Karachi", district = "Karachi South", city = "Karachi", subDistrict = "Saddar",
        )
    }
    /**
     * Valid professional fields: the enrolment dates use "/" and "." separators, both accepted,
     * and the High Court date falls after the Lower Court date.
     */
    private val professional: (RegistrationDraft) -> RegistrationDraft = {
        it.copy(
            sindhBarCouncilLedgerNumber = "SBC-1", barAssociationMembershipNumber = "BA-2",
            lowerCourtEnrolmentDate = "15/03/2015", highCourtEnrolmentDate = "20.08.2018",
        )
    }

    /**
     * Tries to advance and returns the resulting error, which is null when the step moved on.
     */
    private fun ShcbaAppViewModel.nextError(): String? { nextRegistrationStep(); return now().error }

    @Test
    fun eachFormStepValidatesBeforeMovingOn() {
        val vm = registering()
        assertEquals(AppRoute.REGISTRATION, vm.now().route)
        assertEquals("Sana Iqbal", vm.now().draft.applicantName)
        assertEquals("42101-7654321-2", vm.now().draft.identityNumber)
        assertEquals("• Select a blood group.", vm.nextError())
        assertEquals(RegistrationStep.PERSONAL, vm.now().registrationStep)

        vm.updateDraft { it.copy(bloodGroup = "B+") }
        assertNull(vm.nextError())
        assertEquals(RegistrationStep.CONTACT, vm.now().registrationStep)
        // Choosing Karachi South as the district must offer exactly one sub-district.
        assertEquals(listOf("Saddar"), vm.now().geography.children("SUB_DISTRICT", "Karachi South").map { it.name })
        vm.updateDraft { contact(it).copy(cellNumber1 = "0300", emailAddress = "sana@") }
        assertEquals("• Enter a valid primary cell number.\n• Enter a valid email address.", vm.nextError())
        vm.updateDraft(contact)
        assertNull(vm.nextError())

        vm.updateDraft { professional(it).copy(lowerCourtEnrolmentDate = "31-02-2015") }
        assertEquals("• Enter a valid Lower Court enrolment date (DD-MM-YYYY).", vm.nextError())
        vm.updateDraft { professional(it).copy(highCourtEnrolmentDate = "01-01-2014") }
        assertEquals("• High Court enrolment date cannot be earlier than the Lower Court enrolment date.", vm.nextError())
        vm.updateDraft(professional)
        assertNull(vm.nextError())
        assertNull(vm.nextError())
        assertEquals(RegistrationStep.SECURITY, vm.now().registrationStep)

        vm.updateDraft { it.copy(password = "abcdefgh", confirmPassword = "abcdefgx") }
        assertEquals("• Password must include at least one number.\n• The passwords do not match.", vm.nextError())
        vm.previousRegistrationStep()
        assertEquals(RegistrationStep.SPONSORS, vm.now().registrationStep)
    }

    @Test
    fun submissionPrechecksSubmitsAndKeepsTheReceiptForTheNextLaunch() {
        val vm = registering()
        vm.updateDraft { professional(contact(it)).copy(bloodGroup = "B+", password = "abcdefg1") }
        vm.submitRegistration(); settle()
        assertEquals("• The passwords do not match.", vm.now().error)
        assertNull(vm.now().registrationReceipt)

        val selfie = File(vm.now().draft.selfieImagePath!!)
        vm.updateDraft { it.copy(confirmPassword = "abcdefg1") }
        vm.submitRegistration(); settle()
        val receipt = vm.now().registrationReceipt!!
        assertEquals(AppRoute.SUBMITTED, vm.now().route)
        assertTrue(receipt.applicationId.startsWith("SHCBA-REG-"))
        assertEquals("DUAL_APPROVAL", receipt.approvalMode)
        assertEquals("", vm.now().draft.password)
        assertFalse(selfie.exists())

        val next = newViewModel()
        assertEquals(receipt, next.now().registrationReceipt)
        next.finishSplash(); settle()
        assertEquals(AppRoute.SUBMITTED, next.now().route)
        assertEquals("PENDING_APPROVAL", next.now().registrationStatus?.status)
    }

    @Test
    fun draftIsRestoredByANewViewModelWithoutPasswordOrVerificationFlags() {
        val vm = registering()
        vm.updateDraft { it.copy(city = "Karachi", password = "abcdefg1", confirmPassword = "abcdefg1") }
        val restored = newViewModel().now().draft
        assertEquals("Sana Iqbal", restored.applicantName)
        assertEquals("Karachi", restored.city)
        assertEquals(vm.now().draft.registrationAttemptId, restored.registrationAttemptId)
        assertEquals("", restored.password)
        assertFalse(restored.faceMatched)
    }

    @Test
    fun queuedAttemptUpdatesAreSentAndAnExhaustedFaceMatchGetsANewAttempt() {
        val prefs = app().getSharedPreferences("registration_attempts", Context.MODE_PRIVATE)
        val waiting = RegistrationAttemptUpdate("a-1", "STARTED", clientVersion = "78", deviceInstallId = "d", deviceModel = "m", androidVersion = "v")
        prefs.edit().putString("pending_attempt_a-1", Json.encodeToString(RegistrationAttemptUpdate.serializer(), waiting))
            .putString("pending_attempt_bad", "{").apply()
        val vm = newViewModel()
        fun pending() = prefs.all.keys.filter { it.startsWith("pending_attempt_") }
        assertEquals(emptyList<String>(), pending())

        vm.beginRegistration(); settle()
        val firstAttempt = vm.now().draft.registrationAttemptId
        assertEquals(emptyList<String>(), pending())
        val failed = FaceMatchResult(similarity = 0.2, threshold = 0.5, matched = false)
        vm.noteVerificationProgress(VerificationState(step = VerificationState.Step.RESULT, faceMatch = failed, faceMatchAttempts = 3))
        vm.noteVerificationProgress(VerificationState(step = VerificationState.Step.CONSENT)); settle()
        assertNotEquals(firstAttempt, vm.now().draft.registrationAttemptId)
        assertEquals(emptyList<String>(), pending())
    }

    @Test
    fun statusLookupNeedsAReferenceAndShowsTheSubmittedScreen() {
        val vm = newViewModel()
        vm.openRegistrationLookup()
        vm.lookupRegistrationStatus("  "); settle()
        assertEquals("Enter your registration reference number or CNIC number.", vm.now().error)
        assertEquals(AppRoute.REGISTRATION_LOOKUP, vm.now().route)

        vm.lookupRegistrationStatus(" SHCBA-REG-1 "); settle()
        assertEquals(AppRoute.SUBMITTED, vm.now().route)
        assertEquals("SHCBA-REG-1", vm.now().registrationReceipt?.applicationId)
        assertEquals("PENDING_APPROVAL", vm.now().registrationStatus?.status)
        vm.dismissFinalRegistrationOutcome()
        assertEquals(AppRoute.SUBMITTED, vm.now().route)
    }

    @Test
    fun sponsorAndMemberSearchNeedTwoCharacters() {
        val vm = registering()
        vm.searchMembers(" r "); settle()
        assertTrue(vm.now().memberSearchResults.isEmpty())
        vm.searchMembers("raza"); settle()
        assertEquals(listOf("Hassan Raza"), vm.now().memberSearchResults.map { it.name })

        vm.searchSponsors("a"); settle()
        assertTrue(vm.now().sponsorSearchResults.isEmpty())
        vm.searchSponsors("SHCBA-1"); settle()
        assertEquals(listOf("Ayesha Khan", "Fatima Ali", "Zara Malik"), vm.now().sponsorSearchResults.map { it.name })
        vm.selectProposer(vm.now().sponsorSearchResults.first())
        assertEquals("Ayesha Khan", vm.now().draft.proposerName)
        assertEquals("m1", vm.now().draft.proposerMemberId)
        assertTrue(vm.now().sponsorSearchResults.isEmpty())
    }
}
