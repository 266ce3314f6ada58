/*
 * Searches approved members who can act as sponsors, limited by the portal's configured minimum
 * standing years.
 */
package pk.brinozo.app

import kotlinx.coroutines.flow.update

internal suspend fun ShcbaAppViewModel.runSearchSponsors(query: String) {
    // Under two trimmed characters the list is emptied; a failed search leaves the previous
    // results in place.
    if (query.trim().length < 2) {
        _state.update { it.copy(sponsorSearchResults = emptyList()) }
        return
    }

    repository.searchApprovedMembers(
        query = query.trim(),
        minimumStandingYears = _state.value.portalConfig.minimumSponsorStandingYears,
    ).fold(
        onSuccess = { results ->
            _state.update { it.copy(sponsorSearchResults = results) }
        },
        onFailure = { /* search errors are not shown in the UI */ },
    )
}
