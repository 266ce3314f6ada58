/*
 * Drives MainActivity under Robolectric through the Compose test rule, finding every control by
 * its visible text. Each test starts on the welcome screen and walks one flow, either by itself or
 * after the shared login helper. The helpers build on each other: waitFor polls for text, click
 * waits and then scrolls to and taps, and type enters text into a field found by its label. Some
 * tests also check Robolectric shadows to see which activities were started and which permissions
 * were requested.
 */
package pk.brinozo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's screens driven as a user would, from the welcome screen, over the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls until at least one node contains the text, and fails after 20,000 ms. Substring
     * matching lets a partial label such as "Log in /" find a longer one.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waiting first keeps the lookup from running before the screen has composed. onNodeWithText
     * needs exactly one match, so a substring that fits several nodes makes the click fail.
     */
    private fun click(text: String) {
        waitFor(text)
        rule.onNodeWithText(text, substring = true).performScrollTo().performClick()
    }

    /**
     * Does not wait and matches the label exactly, so the field must already be in the semantics
     * tree.
     */
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(value)

    /**
     * Each type call depends on the form that the "Member login" click opened, so the order of
     * steps matters. The final wait, for the member's name, confirms that the home screen has
     * loaded.
     */
    private fun loginAsDemoMember() {
        click("Member login")
        waitFor("Remember me")
        type("Membership number", "SHCBA-12547")
        type("Password", "Demo@123")
        type("CAPTCHA answer", "5")
        click("Log in /")
        waitFor("Ali Raza")
    }

    @Test
    fun loginScreenLeadsIntoTheMemberHome() {
        loginAsDemoMember()
        waitFor("SHCBA-12547")
        waitFor("Approval: APPROVED")
    }

    @Test
    fun loginWithBlankFieldsShowsTheError() {
        click("Member login")
        click("Log in /")
        waitFor("Enter your mobile/membership number and password.")
    }

    @Test
    fun paymentsSectionListsRecordsAndOpensTheAnnualFeePayment() {
        loginAsDemoMember()
        // performScrollTo can only reach nodes that already exist. Scrolling the scrollable
        // container finds the payments entry first; the call fails if there is no scrollable node,
        // or more than one.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Membership Payments", substring = true))
        click("Membership Payments")
        waitFor("2025: PKR 3000")
        click("Pay by card")
        // Waits until the card click has launched something, then takes that intent with
        // nextStartedActivity and checks that it is a view intent for the checkout address.
        rule.waitUntil(20_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://portal.example/member/payments/2026/checkout", opened.dataString)
    }

    @Test
    fun statusLookupShowsTheStatusAndBackGoesHome() {
        click("Registration status")
        type("Reference or CNIC number", "SHCBA-REG-1")
        click("Check status")
        waitFor("Application SHCBA-REG-1")
        waitFor("Approvals: 0 of 2")
        // Sends back through the activity's dispatcher on the UI thread, the same path a system
        // back press takes.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Member login")
    }

    @Test
    fun legacyActivationRunsFromMobileToNewPassword() {
        click("Member login")
        click("Activate legacy account")
        type("Mobile number", "03001234567")
        type("CAPTCHA answer", "5")
        click("Send activation code")
        waitFor("Activation code")
        type("Activation code", "123456")
        click("Verify code")
        waitFor("Membership number: SHCBA-DEMO")
        type("New password", "abcdefg1")
        type("Confirm password", "abcdefg1")
        click("Activate account")
        waitFor("Account activated")
        waitFor("Remember me")
    }

    @Test
    fun passwordRecoveryReachesTheFaceStepAndShowsARefusedCamera() {
        click("Member login")
        click("Forgot password?")
        type("Membership number", "SHCBA-12547")
        click("Recover password")
        waitFor("Password recovery: live face check")
        // Lets the face step send its permission request before the test reads it, then answers
        // that same request code with a denial.
        rule.waitForIdle()
        val request = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitFor("Camera permission was refused")
    }

    @Test
    fun identifyMeOpensTheCameraOnceAllowedAndRejectsAShortIdentityNumber() {
        // Granting the permission first lets the camera screen open without a request; after
        // Cancel, a three-digit number must still be rejected.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        click("Identify Me")
        click("Take live selfie")
        waitFor("Live face check")
        rule.onNodeWithText("Cancel").performClick()
        type("CNIC / NICOP / POC number", "123")
        click("Verify identity")
        waitFor("Enter a valid identity card number.")
    }
}
