/*
 * Looks up a registration by reference or CNIC number and moves the app to a screen that matches
 * the reply. A DELETED status removes the pending receipt file and returns to the welcome screen,
 * while any other status rebuilds a receipt and shows the submitted screen. On failure the route
 * stays the same and the error is shown.
 */
package pk.brinozo.app

import kotlinx.coroutines.flow.update
import pk.brinozo.model.RegistrationReceipt

internal suspend fun ShcbaAppViewModel.runLookupRegistrationStatus(query: String) {
    // Trimming once here means the blank check and the request use the same text, so input made
    // only of whitespace is rejected as blank.
    val reference = query.trim()
    if (reference.isBlank()) {
        _state.update { it.copy(error = "Enter your registration reference number or CNIC number.") }
        return
    }
    _state.update { it.copy(busy = true, message = null, error = null) }
    repository.lookupRegistrationStatus(reference)
        .onSuccess { status ->
            if (status.status == "DELETED") {
                // The file is removed along with the receipt and status in state, so nothing about
                // the deleted registration remains.
                pendingReceiptFile.delete()
                _state.update {
                    it.copy(
                        route = AppRoute.WELCOME,
                        registrationReceipt = null,
                        registrationStatus = null,
                        busy = false,
                        message = status.message,
                    )
                }
                return@onSuccess
            }
            // Rebuilt from the status response, which carries no status token.
            val receipt = RegistrationReceipt(
                applicationId = status.applicationId,
                status = status.status,
                approvalMode = status.approvalMode,
                message = status.message,
                statusToken = "",
            )
            _state.update {
                it.copy(
                    route = AppRoute.SUBMITTED,
                    registrationReceipt = receipt,
                    registrationStatus = status,
                    busy = false,
                )
            }
        }
        .onFailure { error ->
            _state.update {
                it.copy(busy = false, error = error.message ?: "Registration status could not be found.")
            }
        }
}
