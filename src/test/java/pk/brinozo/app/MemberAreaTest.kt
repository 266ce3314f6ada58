/*
 * Checks the member features of ShcbaAppViewModel: the app version gate, login, member sections,
 * profile update, certificate upload, password change and logout. loggedIn signs in with
 * remember-me turned on, and the other tests start from newViewModel. Every asynchronous action is
 * followed by settle(), so its result is in the state when it is asserted. Creating a second view
 * model reads back what the first one persisted, which is how the remembered membership number is
 * checked.
 */
package pk.brinozo.app

import android.net.Uri
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pk.brinozo.model.MemberProfileUpdateSubmission

@RunWith(RobolectricTestRunner::class)
class MemberAreaTest {
    /**
     * Opens the login route first, which sets the LOGIN captcha purpose, then signs in with the
     * account these tests share.
     */
    private fun loggedIn(): ShcbaAppViewModel = newViewModel().apply {
        openLogin(); settle()
        login("SHCBA-12547", "Demo@123", rememberMe = true, captchaAnswer = "5"); settle()
    }

    @Test
    fun versionGatePassesOnThePublishedVersionAndRecheckGoesToWelcome() {
        val vm = newViewModel()
        assertTrue(vm.now().appVersionVerified)
        assertEquals(false, vm.now().appUpdateRequired)
        vm.finishSplash()
        assertEquals(AppRoute.WELCOME, vm.now().route)
        vm.recheckAppVersion(); settle()
        assertEquals(AppRoute.WELCOME, vm.now().route)
        assertEquals("App version verified. You are using the current SHCBA Member app.", vm.now().message)
    }

    @Test
    fun loginWithTheDemoAccountOpensTheMemberAreaAndRemembersTheId() {
        val vm = newViewModel()
        vm.openLogin(); settle()
        assertEquals(AppRoute.LOGIN, vm.now().route)
        assertEquals("LOGIN", vm.now().captchaPurpose)
        vm.login(" ", "", rememberMe = false, captchaAnswer = "5"); settle()
        assertEquals("Enter your mobile/membership number and password.", vm.now().error)
        vm.login("SHCBA-12547", "Demo@123", rememberMe = false, captchaAnswer = ""); settle()
        assertEquals("Complete the CAPTCHA.", vm.now().error)
        vm.login("SHCBA-12547", "wrong", rememberMe = false, captchaAnswer = "5"); settle()
        assertEquals(AppRoute.LOGIN, vm.now().route)
        assertTrue(vm.now().error!!.startsWith("The SHCBA portal is not connected yet."))

        vm.login(" SHCBA-12547 ", "Demo@123", rememberMe = true, captchaAnswer = "5"); settle()
        assertEquals(AppRoute.MEMBER_HOME, vm.now().route)
        assertEquals("Ali Raza", vm.now().session?.member?.name)
        assertEquals(3, vm.now().announcements.size)
        assertEquals(3, vm.now().payments.size)
        assertEquals("SHCBA-12547", newViewModel().now().rememberedMembershipNumber)
    }

    @Test
    fun memberSectionsLoadTheirLists() {
        val vm = newViewModel()
        vm.setMemberSection(MemberSection.LOGIN_HISTORY); settle()
        assertEquals(MemberSection.LOGIN_HISTORY, vm.now().memberSection)
        assertEquals(listOf("Karachi", "Karachi", "Hyderabad"), vm.now().loginHistory.map { it.location })
        vm.setMemberSection(MemberSection.CERTIFICATES); settle()
        assertEquals("LLB Degree", vm.now().certificates.single().title)
        var checkout = ""
        vm.startAnnualFeePayment(2026) { checkout = it }; settle()
        assertTrue(checkout.endsWith("/member/payments/2026/checkout"))
    }

    @Test
    fun profileUpdateReportsMissingFieldsPhoneAndEmailThenGoesPending() {
        val vm = loggedIn()
        vm.openProfileUpdate()
        val member = vm.now().session!!.member
        val full = MemberProfileUpdateSubmission(
            applicantName = member.name, fatherOrHusbandName = member.fatherOrHusbandName,
            dateOfBirth = member.dateOfBirth, gender = member.gender, bloodGroup = member.bloodGroup,
            officeAddress = member.officeAddress, cell1 = member.cell1, email = member.email,
            residenceAddress = member.residenceAddress, city = "Karachi", division = member.division,
            district = member.district, subDistrict = member.subDistrict, ledgerNumber = member.ledgerNumber,
            lowerCourtEnrolmentDate = member.lowerCourtEnrolmentDate, highCourtEnrolmentDate = member.highCourtEnrolmentDate,
        )
        vm.submitProfileUpdate(full.copy(city = " ", bloodGroup = "")); settle()
        assertEquals("Complete the required profile fields: Blood group, City", vm.now().error)
        vm.submitProfileUpdate(full.copy(cell1 = "12345")); settle()
        assertEquals("Enter a valid primary mobile number.", vm.now().error)
        vm.submitProfileUpdate(full.copy(email = "ali.raza@")); settle()
        assertEquals("Enter a valid email address.", vm.now().error)
        assertEquals(AppRoute.PROFILE_UPDATE, vm.now().route)

        vm.submitProfileUpdate(full); settle()
        assertEquals(AppRoute.MEMBER_HOME, vm.now().route)
        assertEquals("Profile update submitted for approval", vm.now().message)
        assertEquals("PENDING", vm.now().session?.approvalStatus)
        assertNull(vm.now().error)
    }

    @Test
    fun certificateFromAContentUriIsCopiedUploadedAndListedFirst() {
        val vm = loggedIn()
        val uri = Uri.parse("content://pk.brinozo.test/docs/transcript.pdf")
        shadowOf(app().contentResolver).registerInputStream(uri, ByteArrayInputStream("pdf".toByteArray()))
        vm.addCertificate(uri, "Transcript"); settle()
        assertEquals("Certificate uploaded.", vm.now().message)
        assertEquals("Transcript", vm.now().certificates.first().title)
        assertTrue(vm.now().certificates.first().fileName.endsWith("_transcript.pdf"))
        assertEquals(false, vm.now().busy)
    }

    @Test
    fun changePasswordHoldsBlankLengthAndMatchRules() {
        val vm = loggedIn()
        vm.changePassword("", "abcdefgh", "abcdefgh"); settle()
        assertEquals("Please fill in all password fields", vm.now().message)
        vm.changePassword("Demo@123", "abcdefgh", "abcdefgx"); settle()
        assertEquals("New passwords do not match", vm.now().message)
        vm.changePassword("Demo@123", "short", "short"); settle()
        assertEquals("New passwords must match and contain at least 8 characters.", vm.now().error)
        vm.changePassword("Demo@123", "abcdefgh", "abcdefgh"); settle()
        assertEquals("Password updated.", vm.now().message)
        assertNull(vm.now().error)
        assertEquals(false, vm.now().busy)
    }

    @Test
    fun logoutReturnsToWelcomeWithoutTheSession() {
        val vm = loggedIn()
        vm.logout()
        assertEquals(AppRoute.WELCOME, vm.now().route)
        assertNull(vm.now().session)
        assertTrue(vm.now().payments.isEmpty())
    }
}
