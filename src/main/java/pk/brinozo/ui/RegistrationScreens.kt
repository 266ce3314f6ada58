package pk.brinozo.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pk.brinozo.VerificationViewModel
import pk.brinozo.app.ShcbaAppState
import pk.brinozo.app.ShcbaAppViewModel

/** The identity-verification route: its title and back action. */
@Composable
fun IdentityVerificationScreen(verification: VerificationViewModel, vm: ShcbaAppViewModel, onBack: () -> Unit) =
    ScreenColumn("Identity verification", "شناخت کی تصدیق", onBack) {
        Text("Identity verification is not available in this build.")
    }

/** The registration form route: its title and back action. */
@Composable
fun RegistrationScreen(state: ShcbaAppState, vm: ShcbaAppViewModel, onBack: () -> Unit) =
    ScreenColumn("Registration", "رجسٹریشن", onBack) {
        Text("Step: ${state.registrationStep.name}")
    }
