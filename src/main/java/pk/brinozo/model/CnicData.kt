/*
 * Holds what was read from an identity document: every field is nullable or defaulted, so a
 * partial read still builds, alongside per-field confidence scores, parser warnings and the raw
 * front and back text, including Urdu.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization makes each defaulted property optional on decode; unless encodeDefaults is
 * enabled, values equal to their defaults are left out when encoding.
 */
@Serializable
data class CnicData(
    val documentType: IdentityDocumentType = IdentityDocumentType.UNKNOWN,
    val cnicNumber: String? = null,
    val name: String? = null,
    val fatherOrHusbandName: String? = null,
    val gender: String? = null,
    val countryOfStay: String? = null,
    val presentAddress: String? = null,
    val permanentAddress: String? = null,
    val dateOfBirth: String? = null,
    val dateOfIssue: String? = null,
    val dateOfExpiry: String? = null,
    val expiryIsLifetime: Boolean = false,
    val normalizedLanguage: String = "en",
    val translatedFromUrdu: Boolean = false,
    val fieldConfidence: Map<String, Int> = emptyMap(),
    val parserWarnings: List<String> = emptyList(),
    val rawFrontText: String = "",
    val rawBackText: String = "",
    val rawFrontUrduText: String = "",
    val rawBackUrduText: String = ""
)
