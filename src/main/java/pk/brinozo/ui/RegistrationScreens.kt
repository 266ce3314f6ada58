/*
 * Drives the step-by-step registration form over the RegistrationDraft held in ShcbaAppState.
 * RegistrationScreen reads state.registrationStep, renders that step, and offers Previous plus
 * either Next or Submit. Every edit goes through vm.updateDraft as a copy of the draft, so the
 * fields always read back from the draft in state. Choice turns option lists into filter chips and
 * falls back to free text when a list is empty, and ContactStep chains the geography choices so
 * each level's options depend on the level above it. BiometricStep sits outside the scroll column
 * and restarts its scanner by changing a key.
 */
package pk.brinozo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pk.brinozo.app.RegistrationStep
import pk.brinozo.app.ShcbaAppState
import pk.brinozo.app.ShcbaAppViewModel
import pk.brinozo.model.RegistrationDraft
import pk.brinozo.ui.shcba.BilingualText
import pk.brinozo.ui.shcba.EnrolmentDatePickerAction
import pk.brinozo.ui.shcba.FingerprintScanner

/**
 * Fixed options for Choice. Selection ignores case, so a stored "male" still highlights Male.
 */
private val GENDERS = listOf("Male", "Female", "Transgender")
private val BLOOD_GROUPS = listOf("A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-")

/**
 * The registration form route: one screen per [RegistrationStep], every field bound through
 * [ShcbaAppViewModel.updateDraft]. The last step submits; with NADRA disabled the view model keeps
 * SECURITY as the last step. The fingerprint scanner scrolls by itself, so only the other steps
 * sit in a scrolling column.
 */
@Composable
fun RegistrationScreen(state: ShcbaAppState, vm: ShcbaAppViewModel, onBack: () -> Unit) {
    val step = state.registrationStep
    // Decides between Next and Submit. BIOMETRIC is always last, and SECURITY is last too when
    // nadraEnabled is false; with nadraEnabled true, SECURITY shows Next.
    val last = step == RegistrationStep.BIOMETRIC || (step == RegistrationStep.SECURITY && !state.portalConfig.nadraEnabled)
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = onBack, content = SharedScreenContent.backButtonLabel)
        BilingualText("Registration", "رجسٹریشن", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // ordinal + 1 gives a one-based position and the total counts every RegistrationStep
        // entry. The name is lowercased and then capitalised, e.g. ordinal 2 named PROFESSIONAL
        // shows "Step 3 of N: Professional".
        Text("Step ${step.ordinal + 1} of ${RegistrationStep.entries.size}: ${step.name.lowercase().replaceFirstChar { it.uppercase() }}", style = MaterialTheme.typography.titleMedium)
        if (step == RegistrationStep.BIOMETRIC) {
            // weight(1f) gives the scanner the height left between the header and the buttons.
            BiometricStep(state.draft, vm, Modifier.weight(1f))
        } else {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // else renders SecurityStep for any step not named above.
                when (step) {
                    RegistrationStep.PERSONAL -> PersonalStep(state.draft, vm)
                    RegistrationStep.CONTACT -> ContactStep(state, vm)
                    RegistrationStep.PROFESSIONAL -> ProfessionalStep(state.draft, vm)
                    RegistrationStep.SPONSORS -> SponsorsStep(state, vm)
                    else -> SecurityStep(state.draft, vm)
                }
            }
        }
        // All navigation buttons are disabled while state.busy is true.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = vm::previousRegistrationStep, enabled = !state.busy) { Text("Previous") }
            if (last) {
                Button(onClick = { vm.submitRegistration() }, enabled = !state.busy) { Text("Submit registration") }
            } else {
                Button(onClick = vm::nextRegistrationStep, enabled = !state.busy) { Text("Next") }
            }
        }
    }
}

/** A single choice among options; with no options (e.g. an empty catalog) the value is typed. */
@Composable
private fun Choice(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // With no options the user types the value instead, e.g. an empty division list turns Division
    // into a text field.
    if (options.isEmpty()) return Field(label, selected, onSelect)
    Text(label, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected = option.equals(selected, ignoreCase = true), onClick = { onSelect(option) }, label = { Text(option) })
        }
    }
}

@Composable
private fun PersonalStep(draft: RegistrationDraft, vm: ShcbaAppViewModel) {
    // Confirmed from the identity document: shown, not edited.
    listOf(
        "Applicant name" to draft.applicantName,
        "Father / husband name" to draft.fatherOrHusbandName,
        "Date of birth" to draft.dateOfBirth,
        "Identity number" to draft.identityNumber,
        "Document type" to draft.documentType.name,
        "Country of stay" to draft.countryOfStay,
    ).forEach { (label, value) -> Text("$label: ${value.ifBlank { "—" }}") }
    // Gender and blood group are the only editable fields in this step.
    Choice("Gender", GENDERS, draft.gender) { value -> vm.updateDraft { it.copy(gender = value) } }
    Choice("Blood group", BLOOD_GROUPS, draft.bloodGroup) { value -> vm.updateDraft { it.copy(bloodGroup = value) } }
}

@Composable
private fun ContactStep(state: ShcbaAppState, vm: ShcbaAppViewModel) {
    val draft = state.draft
    val geography = state.geography
    Field("Office address", draft.officeAddress, { value -> vm.updateDraft { it.copy(officeAddress = value) } })
    Field("Residence address", draft.residenceAddress, { value -> vm.updateDraft { it.copy(residenceAddress = value) } })
    Field("Permanent address", draft.permanentAddress, { value -> vm.updateDraft { it.copy(permanentAddress = value) } })
    Field("Cell number 1", draft.cellNumber1, { value -> vm.updateDraft { it.copy(cellNumber1 = value) } })
    Field("Cell number 2", draft.cellNumber2, { value -> vm.updateDraft { it.copy(cellNumber2 = value) } })
    Field("Residence phone", draft.residenceNumber, { value -> vm.updateDraft { it.copy(residenceNumber = value) } })
    Field("Email address", draft.emailAddress, { value -> vm.updateDraft { it.copy(emailAddress = value) } })
    // A new division or district clears the choices that hang off it.
    Choice("Division", geography.active("DIVISION").map { it.name }, draft.division) { value ->
        vm.updateDraft { it.copy(division = value, district = "", city = "", subDistrict = "") }
    }
    // District options are requested with the selected division, and city and sub-district options
    // with the selected district. Picking a different district empties city and sub-district;
    // picking a city or sub-district clears nothing.
    Choice("District", geography.children("DISTRICT", draft.division).map { it.name }, draft.district) { value ->
        vm.updateDraft { it.copy(district = value, city = "", subDistrict = "") }
    }
    Choice("City", geography.children("CITY", draft.district).map { it.name }, draft.city) { value ->
        vm.updateDraft { it.copy(city = value) }
    }
    Choice("Sub-district / taluka", geography.children("SUB_DISTRICT", draft.district).map { it.name }, draft.subDistrict) { value ->
        vm.updateDraft { it.copy(subDistrict = value) }
    }
    // Calls vm.refreshGeography; the choices above read state.geography again on each
    // recomposition.
    TextButton(onClick = { vm.refreshGeography() }) { Text("Refresh lists") }
}

/** A date typed as DD-MM-YYYY or picked through [EnrolmentDatePickerAction]. */
@Composable
private fun DateField(label: String, value: String, onChange: (String) -> Unit) {
    val context = LocalContext.current
    // Typed text goes straight to onChange, with no format check here.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = {
            IconButton(onClick = EnrolmentDatePickerAction(value, context, onChange)) {
                Icon(Icons.Filled.DateRange, contentDescription = "Pick $label")
            }
        },
    )
}

@Composable
private fun ProfessionalStep(draft: RegistrationDraft, vm: ShcbaAppViewModel) {
    Field("Sindh Bar Council ledger number", draft.sindhBarCouncilLedgerNumber, { value -> vm.updateDraft { it.copy(sindhBarCouncilLedgerNumber = value) } })
    Field("Bar Association membership number", draft.barAssociationMembershipNumber, { value -> vm.updateDraft { it.copy(barAssociationMembershipNumber = value) } })
    // Both enrolment dates use DateField, so each can be typed or picked.
    DateField("Lower Court enrolment date (DD-MM-YYYY)", draft.lowerCourtEnrolmentDate) { value -> vm.updateDraft { it.copy(lowerCourtEnrolmentDate = value) } }
    DateField("High Court enrolment date (DD-MM-YYYY)", draft.highCourtEnrolmentDate) { value -> vm.updateDraft { it.copy(highCourtEnrolmentDate = value) } }
}

@Composable
private fun SponsorsStep(state: ShcbaAppState, vm: ShcbaAppViewModel) {
    val draft = state.draft
    // The query stays local to this step. Only the chosen proposer and seconder go into the draft,
    // through the view model.
    var query by rememberSaveable { mutableStateOf("") }
    Text("Proposer: ${draft.proposerName.ifBlank { "—" }}")
    Text("Seconder: ${draft.seconderName.ifBlank { "—" }}")
    // Clearing passes null to both selectors in one click.
    TextButton(onClick = { vm.selectProposer(null); vm.selectSeconder(null) }) { Text("Clear sponsors") }
    Field("Search approved members", query, { query = it })
    Button(onClick = { vm.searchSponsors(query) }, enabled = !state.busy) { Text("Search") }
    // Results render in a plain forEach inside the scrolling column, so every result is composed
    // at once.
    state.sponsorSearchResults.forEach { member ->
        Column {
            Text("${member.name} · ${member.membershipNumber}" + (member.standingYears?.let { " · $it years" } ?: ""))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { vm.selectProposer(member) }) { Text("Proposer") }
                OutlinedButton(onClick = { vm.selectSeconder(member) }) { Text("Seconder") }
            }
        }
    }
}

@Composable
private fun SecurityStep(draft: RegistrationDraft, vm: ShcbaAppViewModel) {
    // Both values go into the draft as typed; nothing here compares them.
    Field("Password", draft.password, { value -> vm.updateDraft { it.copy(password = value) } }, password = true)
    Field("Confirm password", draft.confirmPassword, { value -> vm.updateDraft { it.copy(confirmPassword = value) } }, password = true)
}

/**
 * Both index fingers through the scanner, each accepted finger into the draft. Reset clears the
 * draft's captures and starts the scanner afresh.
 */
@Composable
internal fun BiometricStep(draft: RegistrationDraft, vm: ShcbaAppViewModel, modifier: Modifier = Modifier) {
    // Changing this count changes the key below, which drops the scanner's composition and its
    // remembered state so capture starts over. rememberSaveable keeps the count across activity
    // recreation.
    var resets by rememberSaveable { mutableIntStateOf(0) }
    // Quality is shown with no decimals, e.g. 87.6 shows "captured (quality 88)"; null shows "not
    // captured".
    Text("Right index: " + (draft.rightIndexQuality?.let { "captured (quality ${"%.0f".format(it)})" } ?: "not captured"))
    Text("Left index: " + (draft.leftIndexQuality?.let { "captured (quality ${"%.0f".format(it)})" } ?: "not captured"))
    // Clears the draft's captures first, then bumps resets so the scanner restarts as well.
    OutlinedButton(onClick = { vm.clearBiometricCapture(); resets++ }) { Text("Reset fingerprints") }
    key(resets) {
        // The permission gate's fallback returns to the previous step. Inside the gate, each
        // captured finger goes to vm.setFingerCapture.
        CameraPermissionGate(vm::previousRegistrationStep) {
            FingerprintScanner(onFingerCaptured = vm::setFingerCapture, onBack = vm::previousRegistrationStep, modifier = modifier)
        }
    }
}
