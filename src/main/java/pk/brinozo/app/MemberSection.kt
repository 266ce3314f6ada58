/*
 * Names the sections reachable inside the member area, from home to settings.
 */
package pk.brinozo.app

enum class MemberSection {
    HOME,
    CARD,
    PROFILE,
    ANNOUNCEMENTS,
    PAYMENTS,
    MEMBER_SEARCH,
    CERTIFICATES,
    LOGIN_HISTORY,
    CHANGE_PASSWORD,
    SETTINGS,
}
