/*
 * Serializable payment entry for one year; paidAt and reference default to null when missing from
 * the input.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentRecord(
    val id: String,
    val year: Int,
    val amountPkr: Int,
    val status: String,
    val paidAt: String? = null,
    val reference: String? = null,
)
