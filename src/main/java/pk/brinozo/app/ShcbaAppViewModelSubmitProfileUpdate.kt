/*
 * Validates a member's profile update, submits it through the repository and marks the session as
 * pending approval on success. Checks run in a fixed order: blank required fields, then the
 * primary mobile, then the email. The first failing check writes an error and returns without
 * touching busy. Busy is set only after all checks pass, and both outcomes clear it.
 */
package pk.brinozo.app

import android.util.Patterns
import kotlinx.coroutines.flow.update
import pk.brinozo.model.MemberProfileUpdateSubmission

internal suspend fun ShcbaAppViewModel.runSubmitProfileUpdate(update: MemberProfileUpdateSubmission) {
    val requiredFields = listOf(
        "Full name" to update.applicantName,
        "Father / husband name" to update.fatherOrHusbandName,
        "Date of birth" to update.dateOfBirth,
        "Gender" to update.gender,
        "Blood group" to update.bloodGroup,
        "Office address" to update.officeAddress,
        "Primary mobile" to update.cell1,
        "Email address" to update.email,
        "Residence address" to update.residenceAddress,
        "City" to update.city,
        "Division" to update.division,
        "District" to update.district,
        "Sub-district / Taluka" to update.subDistrict,
        "Sindh Bar Council ledger" to update.ledgerNumber,
        "Lower Court enrolment" to update.lowerCourtEnrolmentDate,
        "High Court enrolment" to update.highCourtEnrolmentDate,
    )
    // Collects every blank field's label instead of stopping at the first one, so a single error
    // lists them all; for example, an empty Gender and City gives "Gender, City" in list order.
    val missing = requiredFields
        .filter { (_, value) -> value.isBlank() }
        .map { (label, _) -> label }
    if (missing.isNotEmpty()) {
        _state.update { it.copy(error = "Complete the required profile fields: ${missing.joinToString(", ")}") }
        return
    }
    if (!isValidPhone(update.cell1)) {
        _state.update { it.copy(error = "Enter a valid primary mobile number.") }
        return
    }
    // The email is trimmed only for this match against the platform's email pattern.
    if (!Patterns.EMAIL_ADDRESS.matcher(update.email.trim()).matches()) {
        _state.update { it.copy(error = "Enter a valid email address.") }
        return
    }

    // Failed validation above never sets busy; clearing both texts here hides stale ones
    // while the update is submitting.
    _state.update { it.copy(busy = true, message = null, error = null) }
    repository.submitProfileUpdate(update = update).fold(
        onSuccess = { message ->
            // The submitted profile goes back to pending review
            val updatedSession = _state.value.session?.let { session ->
                session.copy(
                    approvalStatus = "PENDING",
                    member = session.member.copy(
                        profileUpdateRequired = false,
                    ),
                )
            }
            _state.update {
                // Routes to member home and shows the repository's message; the session stays null
                // if there was none before.
                it.copy(
                    busy = false,
                    route = AppRoute.MEMBER_HOME,
                    session = updatedSession,
                    message = message,
                )
            }
        },
        onFailure = { error ->
            _state.update {
                // A failure without a message falls back to a generic text.
                it.copy(
                    busy = false,
                    error = error.message ?: "Could not submit profile update",
                )
            }
        },
    )
}
