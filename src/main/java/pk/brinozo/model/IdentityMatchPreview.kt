/*
 * Serializable holder for three optional selfie and portrait strings plus a reference kind; every
 * field defaults to null, so any may be absent.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class IdentityMatchPreview(
    val freshSelfie: String? = null,
    val registrationSelfie: String? = null,
    val documentPortrait: String? = null,
    val referenceKind: String? = null,
)
