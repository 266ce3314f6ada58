/*
 * Searches approved members for the trimmed query and stores either the results or the failure's
 * message in the view model's state.
 */
package pk.brinozo.app

import kotlinx.coroutines.flow.update

internal suspend fun ShcbaAppViewModel.runSearchMembers(query: String) {
    val normalized = query.trim()
    // Queries shorter than two characters after trimming clear the results without calling the
    // repository.
    if (normalized.length < 2) {
        _state.update { it.copy(memberSearchResults = emptyList()) }
        return
    }

    repository.searchApprovedMembers(normalized).fold(
        onSuccess = { results ->
            _state.update { it.copy(memberSearchResults = results) }
        },
        onFailure = { error ->
            _state.update {
                it.copy(error = error.message)
            }
        },
    )
}
