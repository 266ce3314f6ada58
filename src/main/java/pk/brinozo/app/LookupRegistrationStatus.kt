package pk.brinozo.app

import kotlinx.coroutines.flow.update
import pk.brinozo.model.RegistrationReceipt

private suspend fun ShcbaAppViewModel.lookupRegistrationStatus(query: String) {
    // Trimmed once, so the blank check and the lookup use the same value.
    val reference = query.trim()
    if (reference.isBlank()) {
        _state.update { it.copy(error = "Enter your registration reference number or CNIC number.") }
        return
    }
    _state.update { it.copy(isLoading = true, message = null, error = null) }
    repository.lookupRegistrationStatus(reference)
        .onSuccess { status ->
            if (status.status == "DELETED") {
                // A deleted registration also removes the locally saved pending receipt and
                // returns to the welcome screen.
                pendingReceiptFile.delete()
                _state.update {
                    it.copy(
                        route = AppRoute.WELCOME,
                        receipt = null,
                        registrationStatus = null,
                        isLoading = false,
                        message = status.message,
                    )
                }
                // No receipt is built for a deleted registration.
                return@onSuccess
            }
            // Rebuilt from the status response, with the fifth positional field set to an empty
            // string.
            val receipt = RegistrationReceipt(
                applicationId = status.applicationId,
                status = status.status,
                approvalMode = status.approvalMode,
                message = status.message,
                "",
            )
            _state.update {
                it.copy(
                    route = AppRoute.SUBMITTED,
                    receipt = receipt,
                    registrationStatus = status,
                    isLoading = false,
                )
            }
        }
        .onFailure { error ->
            _state.update {
                it.copy(isLoading = false, error = error.message ?: "Registration status could not be found.")
            }
        }
}
