/*
 * Serializable request pairing an email with a code; both fields are required.
 */
package cn.welmezo.logiai

import kotlinx.serialization.Serializable

@Serializable
data class ValidateRequest(
    val email: String,
    val code: String
)
