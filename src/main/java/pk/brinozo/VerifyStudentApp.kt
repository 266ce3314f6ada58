package pk.brinozo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pk.brinozo.app.AppRoute
import pk.brinozo.app.MemberSection
import pk.brinozo.app.ShcbaAppState
import pk.brinozo.app.ShcbaAppViewModel
import pk.brinozo.ui.IdentifyMeScreen
import pk.brinozo.ui.IdentityVerificationScreen
import pk.brinozo.ui.LegacyActivationScreen
import pk.brinozo.ui.LoginScreen
import pk.brinozo.ui.MemberHomeScreen
import pk.brinozo.ui.PasswordRecoveryFaceScreen
import pk.brinozo.ui.PasswordRecoveryScreen
import pk.brinozo.ui.PasswordRecoverySetPasswordScreen
import pk.brinozo.ui.PasswordRecoveryWaitingScreen
import pk.brinozo.ui.ProfileUpdateScreen
import pk.brinozo.ui.RegistrationLookupScreen
import pk.brinozo.ui.RegistrationScreen
import pk.brinozo.ui.SplashScreen
import pk.brinozo.ui.SubmittedScreen
import pk.brinozo.ui.UpdateRequiredScreen
import pk.brinozo.ui.WelcomeScreen
import pk.brinozo.ui.shcba.ShcbaTheme

/**
 * Root of the app: one screen per route of [ShcbaAppViewModel]'s state, with the busy bar, message
 * and error above it. The system back action runs the same action as the screen's own back.
 */
@Composable
fun VerifyStudentApp() {
    val vm: ShcbaAppViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val back = backAction(state, vm)
    BackHandler(enabled = back != null) { back?.invoke() }
    ShcbaTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                StatusBanner(state, vm::clearNotice)
                Box(Modifier.weight(1f)) {
                    val onBack = back ?: {}
                    when (state.route) {
                        AppRoute.SPLASH -> SplashScreen(vm::finishSplash)
                        AppRoute.UPDATE_REQUIRED -> UpdateRequiredScreen(state, vm)
                        AppRoute.WELCOME -> WelcomeScreen(vm)
                        AppRoute.IDENTIFY_ME -> IdentifyMeScreen(state, vm, onBack)
                        AppRoute.LOGIN -> LoginScreen(state, vm, onBack)
                        AppRoute.LEGACY_ACTIVATION -> LegacyActivationScreen(state, vm, onBack)
                        AppRoute.PROFILE_UPDATE -> ProfileUpdateScreen(state, vm, onBack)
                        AppRoute.REGISTRATION_LOOKUP -> RegistrationLookupScreen(vm, onBack)
                        AppRoute.PASSWORD_RECOVERY -> PasswordRecoveryScreen(state, vm, onBack)
                        AppRoute.PASSWORD_RECOVERY_FACE -> PasswordRecoveryFaceScreen(vm, onBack)
                        AppRoute.PASSWORD_RECOVERY_FACE_WAITING -> PasswordRecoveryWaitingScreen(state, vm, onBack)
                        AppRoute.PASSWORD_RECOVERY_SET_PASSWORD -> PasswordRecoverySetPasswordScreen(vm, onBack)
                        AppRoute.IDENTITY_VERIFICATION -> IdentityVerificationScreen(viewModel<VerificationViewModel>(), vm, onBack)
                        AppRoute.REGISTRATION -> RegistrationScreen(state, vm, onBack)
                        AppRoute.SUBMITTED -> SubmittedScreen(state, vm)
                        AppRoute.MEMBER_HOME -> MemberHomeScreen(state, vm)
                    }
                }
            }
        }
    }
}

/** Where back goes from each route; null leaves the system default (leaving the app). */
private fun backAction(state: ShcbaAppState, vm: ShcbaAppViewModel): (() -> Unit)? = when (state.route) {
    AppRoute.SPLASH, AppRoute.UPDATE_REQUIRED, AppRoute.WELCOME -> null
    AppRoute.LEGACY_ACTIVATION, AppRoute.PASSWORD_RECOVERY, AppRoute.PASSWORD_RECOVERY_FACE,
    AppRoute.PASSWORD_RECOVERY_FACE_WAITING, AppRoute.PASSWORD_RECOVERY_SET_PASSWORD -> { { vm.openLogin() } }
    AppRoute.PROFILE_UPDATE -> vm::returnToMemberHome
    AppRoute.SUBMITTED -> { { vm.goHomeFromRegistrationStatus() } }
    AppRoute.MEMBER_HOME -> if (state.memberSection == MemberSection.HOME) null else { { vm.setMemberSection(MemberSection.HOME) } }
    AppRoute.IDENTIFY_ME, AppRoute.LOGIN, AppRoute.REGISTRATION_LOOKUP,
    AppRoute.IDENTITY_VERIFICATION, AppRoute.REGISTRATION -> vm::openWelcome
}

@Composable
private fun StatusBanner(state: ShcbaAppState, onDismiss: () -> Unit) {
    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (state.message == null && state.error == null) return
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        TextButton(onClick = onDismiss) { Text("OK") }
    }
}
