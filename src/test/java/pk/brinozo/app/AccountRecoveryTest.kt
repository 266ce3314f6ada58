/*
 * Exercises the account recovery paths of ShcbaAppViewModel: activating a legacy account with a
 * code and a new password, password recovery through face review, and the identify-me check. Each
 * action is followed by settle(), which runs the main looper past the backend delays, and the
 * state is read back through now(). The tests check the route, captcha purpose, messages and
 * errors that the view model sets, and that any selfie file passed in is deleted.
 */
package pk.brinozo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRecoveryTest {
    @Test
    fun legacyActivationRunsStartCodeAndPassword() {
        val vm = newViewModel()
        vm.openLegacyActivation(); settle()
        assertEquals(AppRoute.LEGACY_ACTIVATION, vm.now().route)
        assertEquals("ACTIVATION", vm.now().captchaPurpose)
        vm.verifyLegacyOtp("123456"); settle()
        assertNull(vm.now().legacyActivationToken)

        vm.startLegacyActivation("03001234567", "5"); settle()
        assertEquals("mock-challenge", vm.now().legacyActivationChallengeId)
        assertEquals("Mock activation code sent", vm.now().message)
        vm.verifyLegacyOtp("123456"); settle()
        assertEquals("mock-token", vm.now().legacyActivationToken)
        assertEquals("SHCBA-DEMO", vm.now().legacyActivationMembershipNumber)

        vm.completeLegacyActivation("abcdefgh", "abcdefgh"); settle()
        assertEquals("Use at least 8 characters with a letter and number, and make both passwords match.", vm.now().error)
        vm.completeLegacyActivation("abcdefg1", "abcdefg1"); settle()
        assertEquals(AppRoute.LOGIN, vm.now().route)
        assertEquals("Account activated", vm.now().message)
        assertNull(vm.now().legacyActivationChallengeId)
        assertEquals("LOGIN", vm.now().captchaPurpose)
    }

    @Test
    fun passwordRecoveryGoesThroughFaceStatusAndNewPassword() {
        val vm = newViewModel()
        vm.openForgotPassword()
        vm.requestPasswordRecovery(" ", "FACE"); settle()
        assertEquals("Enter your membership number.", vm.now().error)

        vm.requestPasswordRecovery("SHCBA-12547", "FACE"); settle()
        assertEquals(AppRoute.PASSWORD_RECOVERY_FACE, vm.now().route)
        assertNotNull(vm.now().passwordRecoveryResult?.recoveryId)

        val selfie = selfieFile()
        vm.submitPasswordRecoveryFace(selfie.path); settle()
        assertEquals(AppRoute.PASSWORD_RECOVERY_FACE_WAITING, vm.now().route)
        assertEquals("PENDING_FACE_REVIEW", vm.now().passwordRecoveryStatus?.status)
        assertFalse(selfie.exists())

        vm.refreshPasswordRecoveryStatus(); settle()
        assertEquals(AppRoute.PASSWORD_RECOVERY_SET_PASSWORD, vm.now().route)

        vm.completeFacePasswordRecovery("abcdefgh1", "abcdefgh1"); settle()
        assertEquals("Password must be at least 10 characters.", vm.now().error)
        vm.completeFacePasswordRecovery("abcdefgh12", "abcdefgh13"); settle()
        assertEquals("Passwords do not match.", vm.now().error)
        vm.completeFacePasswordRecovery("abcdefgh12", "abcdefgh12"); settle()
        assertEquals(AppRoute.LOGIN, vm.now().route)
        assertEquals("Password changed. Log in with your new password.", vm.now().message)
        assertNull(vm.now().passwordRecoveryResult)
        assertNull(vm.now().passwordRecoveryStatus)
    }

    @Test
    fun identifyMeChecksNumberAndSelfieAndShowsThePortalResult() {
        val vm = newViewModel()
        vm.openIdentifyMe(); settle()
        assertEquals(AppRoute.IDENTIFY_ME, vm.now().route)
        assertEquals("VERIFY", vm.now().captchaPurpose)

        val early = selfieFile()
        vm.verifyIdentity("12345", early.path, "5"); settle()
        assertEquals("Enter a valid identity card number.", vm.now().error)
        assertFalse(early.exists())
        vm.verifyIdentity("42101-1234567-1", early.path, "5"); settle()
        assertEquals("Complete the live face check before verifying.", vm.now().error)

        val selfie = selfieFile()
        vm.verifyIdentity("42101-1234567-1", selfie.path, "5"); settle()
        val result = vm.now().identityVerificationResult!!
        assertFalse(result.verified)
        assertEquals("NOT_VERIFIED", result.result)
        assertNull(vm.now().error)
        assertFalse(vm.now().busy)
        assertFalse(selfie.exists())
    }
}
