package pk.brinozo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import pk.brinozo.app.RegistrationStep
import pk.brinozo.app.ShcbaAppState
import pk.brinozo.app.ShcbaAppViewModel
import pk.brinozo.model.RegistrationDraft
import pk.brinozo.ui.shcba.EnrolmentDatePickerAction

private val GENDERS = listOf("Male", "Female", "Transgender")
private val BLOOD_GROUPS = listOf("A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-")

/**
 * The REGISTRATION route: one screen per [RegistrationStep], every field bound through
 * [ShcbaAppViewModel.updateDraft]. The last step submits; with NADRA disabled the view model
 * keeps SECURITY as the last step.
 */
@Composable
fun RegistrationScreen(state: ShcbaAppState, viewModel: ShcbaAppViewModel, @Suppress("UNUSED_PARAMETER") onBack: () -> Unit) {
    val step = state.registrationStep
    val last = step == RegistrationStep.BIOMETRIC || (step == RegistrationStep.SECURITY && !state.portalConfig.nadraEnabled)
    BackHandler(onBack = viewModel::previousRegistrationStep)
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Step ${step.ordinal + 1} of ${RegistrationStep.entries.size}: ${step.name.lowercase().replaceFirstChar { it.uppercase() }}", style = MaterialTheme.typography.titleMedium)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            when (step) {
                RegistrationStep.PERSONAL -> PersonalStep(state.draft, viewModel)
                RegistrationStep.CONTACT -> ContactStep(state, viewModel)
                RegistrationStep.PROFESSIONAL -> ProfessionalStep(state.draft, viewModel)
                RegistrationStep.SPONSORS -> SponsorsStep(state, viewModel)
                RegistrationStep.SECURITY -> SecurityStep(state.draft, viewModel)
                RegistrationStep.BIOMETRIC -> BiometricStep(state.draft, viewModel)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::previousRegistrationStep, enabled = !state.busy) { Text("Previous") }
            if (last) {
                Button(onClick = { viewModel.submitRegistration() }, enabled = !state.busy) { Text("Submit registration") }
            } else {
                Button(onClick = viewModel::nextRegistrationStep, enabled = !state.busy) { Text("Next") }
            }
        }
    }
}

@Composable
private fun DraftField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    password: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) = OutlinedTextField(
    value = value,
    onValueChange = onChange,
    label = { Text(label) },
    modifier = Modifier.fillMaxWidth(),
    visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    trailingIcon = trailing,
)

/** A single choice among options; with no options (e.g. an empty catalog) the value is typed. */
@Composable
private fun Choice(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    if (options.isEmpty()) return DraftField(label, selected, onSelect)
    Text(label, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected = option.equals(selected, ignoreCase = true), onClick = { onSelect(option) }, label = { Text(option) })
        }
    }
}

@Composable
private fun PersonalStep(draft: RegistrationDraft, viewModel: ShcbaAppViewModel) {
    // Confirmed from the identity document: shown, not edited.
    listOf(
        "Applicant name" to draft.applicantName,
        "Father / husband name" to draft.fatherOrHusbandName,
        "Date of birth" to draft.dateOfBirth,
        "Identity number" to draft.identityNumber,
        "Document type" to draft.documentType.name,
        "Country of stay" to draft.countryOfStay,
    ).forEach { (label, value) -> Text("$label: ${value.ifBlank { "—" }}") }
    Choice("Gender", GENDERS, draft.gender) { value -> viewModel.updateDraft { it.copy(gender = value) } }
    Choice("Blood group", BLOOD_GROUPS, draft.bloodGroup) { value -> viewModel.updateDraft { it.copy(bloodGroup = value) } }
}

@Composable
private fun ContactStep(state: ShcbaAppState, viewModel: ShcbaAppViewModel) {
    val draft = state.draft
    val geography = state.geography
    DraftField("Office address", draft.officeAddress, { value -> viewModel.updateDraft { it.copy(officeAddress = value) } })
    DraftField("Residence address", draft.residenceAddress, { value -> viewModel.updateDraft { it.copy(residenceAddress = value) } })
    DraftField("Permanent address", draft.permanentAddress, { value -> viewModel.updateDraft { it.copy(permanentAddress = value) } })
    DraftField("Cell number 1", draft.cellNumber1, { value -> viewModel.updateDraft { it.copy(cellNumber1 = value) } })
    DraftField("Cell number 2", draft.cellNumber2, { value -> viewModel.updateDraft { it.copy(cellNumber2 = value) } })
    DraftField("Residence phone", draft.residenceNumber, { value -> viewModel.updateDraft { it.copy(residenceNumber = value) } })
    DraftField("Email address", draft.emailAddress, { value -> viewModel.updateDraft { it.copy(emailAddress = value) } })
    // A new division or district clears the choices that hang off it.
    Choice("Division", geography.active("DIVISION").map { it.name }, draft.division) { value ->
        viewModel.updateDraft { it.copy(division = value, district = "", city = "", subDistrict = "") }
    }
    Choice("District", geography.children("DISTRICT", draft.division).map { it.name }, draft.district) { value ->
        viewModel.updateDraft { it.copy(district = value, city = "", subDistrict = "") }
    }
    Choice("City", geography.children("CITY", draft.district).map { it.name }, draft.city) { value ->
        viewModel.updateDraft { it.copy(city = value) }
    }
    Choice("Sub-district / taluka", geography.children("SUB_DISTRICT", draft.district).map { it.name }, draft.subDistrict) { value ->
        viewModel.updateDraft { it.copy(subDistrict = value) }
    }
    TextButton(onClick = { viewModel.refreshGeography() }) { Text("Refresh lists") }
}

@Composable
private fun DateField(label: String, value: String, onChange: (String) -> Unit) {
    val context = LocalContext.current
    DraftField(label, value, onChange, trailing = {
        IconButton(onClick = EnrolmentDatePickerAction(value, context, onChange)) {
            Icon(Icons.Filled.DateRange, contentDescription = "Pick $label")
        }
    })
}

@Composable
private fun ProfessionalStep(draft: RegistrationDraft, viewModel: ShcbaAppViewModel) {
    DraftField("Sindh Bar Council ledger number", draft.sindhBarCouncilLedgerNumber, { value -> viewModel.updateDraft { it.copy(sindhBarCouncilLedgerNumber = value) } })
    DraftField("Bar Association membership number", draft.barAssociationMembershipNumber, { value -> viewModel.updateDraft { it.copy(barAssociationMembershipNumber = value) } })
    DateField("Lower Court enrolment date (DD-MM-YYYY)", draft.lowerCourtEnrolmentDate) { value -> viewModel.updateDraft { it.copy(lowerCourtEnrolmentDate = value) } }
    DateField("High Court enrolment date (DD-MM-YYYY)", draft.highCourtEnrolmentDate) { value -> viewModel.updateDraft { it.copy(highCourtEnrolmentDate = value) } }
}

@Composable
private fun SponsorsStep(state: ShcbaAppState, viewModel: ShcbaAppViewModel) {
    val draft = state.draft
    var query by rememberSaveable { mutableStateOf("") }
    Text("Proposer: ${draft.proposerName.ifBlank { "—" }}")
    Text("Seconder: ${draft.seconderName.ifBlank { "—" }}")
    TextButton(onClick = { viewModel.selectProposer(null); viewModel.selectSeconder(null) }) { Text("Clear sponsors") }
    DraftField("Search approved members", query, { query = it })
    Button(onClick = { viewModel.searchSponsors(query) }, enabled = !state.busy) { Text("Search") }
    state.sponsorSearchResults.forEach { member ->
        Column {
            Text("${member.name} · ${member.membershipNumber}" + (member.standingYears?.let { " · $it years" } ?: ""))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { viewModel.selectProposer(member) }) { Text("Proposer") }
                OutlinedButton(onClick = { viewModel.selectSeconder(member) }) { Text("Seconder") }
            }
        }
    }
}

@Composable
private fun SecurityStep(draft: RegistrationDraft, viewModel: ShcbaAppViewModel) {
    DraftField("Password", draft.password, { value -> viewModel.updateDraft { it.copy(password = value) } }, password = true)
    DraftField("Confirm password", draft.confirmPassword, { value -> viewModel.updateDraft { it.copy(confirmPassword = value) } }, password = true)
}

@Composable
internal fun BiometricStep(draft: RegistrationDraft, viewModel: ShcbaAppViewModel) {
    Text("Right index: " + (draft.rightIndexQuality?.let { "captured (quality ${"%.0f".format(it)})" } ?: "not captured"))
    Text("Left index: " + (draft.leftIndexQuality?.let { "captured (quality ${"%.0f".format(it)})" } ?: "not captured"))
    // TODO scanner composable from issue 7, its acceptance callback into setFingerCapture.
    OutlinedButton(onClick = viewModel::clearBiometricCapture) { Text("Reset fingerprints") }
}
