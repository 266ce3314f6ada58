package pk.brinozo.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pk.brinozo.VerificationViewModel
import pk.brinozo.app.ShcbaAppViewModel
import pk.brinozo.model.VerificationDecision
import pk.brinozo.model.VerificationState
import pk.brinozo.model.VerificationState.Step
import pk.brinozo.ui.shcba.BilingualText

/**
 * The IDENTITY_VERIFICATION route: one screen per [VerificationState.Step]. Every verification
 * state is reported to [ShcbaAppViewModel.noteVerificationProgress].
 */
@Composable
fun IdentityVerificationScreen(verificationViewModel: VerificationViewModel, appViewModel: ShcbaAppViewModel, onBack: () -> Unit) {
    val state by verificationViewModel.state.collectAsState()
    LaunchedEffect(verificationViewModel) {
        verificationViewModel.state.collect { appViewModel.noteVerificationProgress(it) }
    }
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack, content = SharedScreenContent.backButtonLabel)
        BilingualText("Identity verification", "شناخت کی تصدیق", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (state.step) {
                Step.CONSENT -> ConsentStep(verificationViewModel::acceptConsent)
                Step.SCAN_FRONT -> CameraPermissionGate(onBack) {
                    CameraCapturePane(
                        title = "Scan the FRONT of the card",
                        instructions = "Hold the front side of the identity card inside the frame.",
                        side = DocumentSide.FRONT,
                        onCaptured = verificationViewModel::onFrontCaptured,
                    )
                }
                Step.SCAN_BACK -> CameraPermissionGate(onBack) {
                    CameraCapturePane(
                        title = "Scan the BACK of the card",
                        instructions = "Hold the back side of the identity card inside the frame.",
                        side = DocumentSide.BACK,
                        onCaptured = verificationViewModel::onBackCaptured,
                    )
                }
                Step.SCAN_FRONT_COMPLETE -> CaptureCompleteStep(
                    state, state.frontPath, verificationViewModel::continueAfterFrontComplete, verificationViewModel::recaptureFront,
                )
                Step.SCAN_BACK_COMPLETE -> CaptureCompleteStep(
                    state, state.backPath, verificationViewModel::continueAfterBackComplete, verificationViewModel::recaptureBack,
                )
                Step.DOCUMENT_REVIEW -> DocumentReviewStep(state, verificationViewModel)
                Step.LIVENESS -> CameraPermissionGate(onBack) {
                    LivenessCameraPane(
                        onPassedAndCaptured = verificationViewModel::onLivenessCaptured,
                        attemptNumber = state.faceMatchAttempts + 1,
                        maxAttempts = VerificationViewModel.MAX_FACE_MATCH_ATTEMPTS,
                        onCancel = onBack,
                    )
                }
                Step.FACE_COMPARISON -> {
                    LaunchedEffect(state.selfiePath) { verificationViewModel.beginFaceComparison() }
                    SharedScreenContent.verificationProgress()
                }
                Step.RESULT -> ResultStep(state, appViewModel, verificationViewModel)
            }
        }
    }
}

@Composable
private fun ScrollingStep(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
private fun ConsentStep(onAccept: (String) -> Unit) = ScrollingStep {
    var number by rememberSaveable { mutableStateOf("") }
    OutlinedTextField(
        value = number,
        onValueChange = { number = it },
        label = SharedScreenContent.cnicFieldLabel,
        supportingText = SharedScreenContent.cnicFieldSupportingText,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Card(Modifier.fillMaxWidth(), content = SharedScreenContent.whatHappensCard)
    Card(Modifier.fillMaxWidth(), content = SharedScreenContent.privacyCard)
    Button(onClick = { onAccept(number) }, modifier = Modifier.fillMaxWidth()) { Text("I agree, start scanning") }
}

@Composable
private fun StoredImage(path: String?) {
    val bitmap = remember(path) { path?.let { BitmapFactory.decodeFile(it) } } ?: return
    Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp))
}

@Composable
private fun CaptureCompleteStep(state: VerificationState, path: String?, onContinue: () -> Unit, onRecapture: () -> Unit) {
    if (state.analyzing) SharedScreenContent.verificationProgress() else ScrollingStep {
        StoredImage(path)
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text("Continue") }
        OutlinedButton(onClick = onRecapture, modifier = Modifier.fillMaxWidth()) { Text("Recapture") }
    }
}

@Composable
private fun DocumentReviewStep(state: VerificationState, viewModel: VerificationViewModel) = ScrollingStep {
    val analysis = state.document ?: return@ScrollingStep
    val data = analysis.data
    state.idPortraitPreview?.let {
        Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.heightIn(max = 140.dp))
    }
    listOf(
        "Document type" to data.documentType.name,
        "Identity number" to data.cnicNumber,
        "Name" to data.name,
        "Father / husband name" to data.fatherOrHusbandName,
        "Gender" to data.gender,
        "Country of stay" to data.countryOfStay,
        "Date of birth" to data.dateOfBirth,
        "Date of issue" to data.dateOfIssue,
        "Date of expiry" to if (data.expiryIsLifetime) "Lifetime" else data.dateOfExpiry,
    ).forEach { (label, value) -> Text("$label: ${value.orEmpty().ifBlank { "—" }}") }
    var present by remember(data.presentAddress) { mutableStateOf(data.presentAddress.orEmpty()) }
    var permanent by remember(data.permanentAddress) { mutableStateOf(data.permanentAddress.orEmpty()) }
    OutlinedTextField(present, { present = it }, Modifier.fillMaxWidth(), label = SharedScreenContent.presentAddressLabel)
    OutlinedTextField(permanent, { permanent = it }, Modifier.fillMaxWidth(), label = SharedScreenContent.permanentAddressLabel)
    OutlinedButton(
        onClick = { viewModel.updateAddresses(present, permanent) },
        modifier = Modifier.fillMaxWidth(),
        content = SharedScreenContent.saveAddressCorrectionsLabel,
    )
    analysis.notes.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
    if (!analysis.documentChecksPassed) Card(Modifier.fillMaxWidth(), content = SharedScreenContent.documentIssueNotice)
    Button(onClick = viewModel::continueToLiveness, modifier = Modifier.fillMaxWidth(), content = SharedScreenContent.continueToLiveFaceLabel)
    OutlinedButton(onClick = viewModel::recaptureFront, modifier = Modifier.fillMaxWidth()) { Text("Recapture front") }
    OutlinedButton(onClick = viewModel::recaptureBack, modifier = Modifier.fillMaxWidth()) { Text("Recapture back") }
    OutlinedButton(onClick = viewModel::recaptureDocuments, modifier = Modifier.fillMaxWidth(), content = SharedScreenContent.recaptureBothSidesLabel)
}

@Composable
private fun ResultStep(state: VerificationState, appViewModel: ShcbaAppViewModel, viewModel: VerificationViewModel) = ScrollingStep {
    val decision = state.decision()
    Text("Decision: ${decision.name}", style = MaterialTheme.typography.titleMedium)
    state.faceMatch?.let { Text("Face similarity ${"%.3f".format(it.similarity)} (threshold ${"%.3f".format(it.threshold)}, ${it.engine})") }
    Text("Face-match attempts: ${state.faceMatchAttempts} of ${VerificationViewModel.MAX_FACE_MATCH_ATTEMPTS}")
    Card(Modifier.fillMaxWidth(), content = SharedScreenContent.nadraNoticeCard)
    Button(
        onClick = { appViewModel.verificationCompleted(state) },
        enabled = decision != VerificationDecision.FAILED && state.document != null,
        modifier = Modifier.fillMaxWidth(),
        content = SharedScreenContent.continueRegistrationLabel,
    )
    // A retry is possible while face-match attempts remain; after that, verification starts over.
    OutlinedButton(
        onClick = {
            if (state.faceMatchAttempts < VerificationViewModel.MAX_FACE_MATCH_ATTEMPTS) viewModel.retryFaceVerification() else viewModel.startOver()
        },
        modifier = Modifier.fillMaxWidth(),
        content = SharedScreenContent.redoVerificationLabel,
    )
    OutlinedButton(onClick = appViewModel::openWelcome, modifier = Modifier.fillMaxWidth(), content = SharedScreenContent.cancelRegistrationLabel)
}
