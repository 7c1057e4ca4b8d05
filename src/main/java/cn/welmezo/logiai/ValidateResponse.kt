/*
 * The server's answer to an account check: success, or its error text.
 */
package cn.welmezo.logiai

import kotlinx.serialization.Serializable

@Serializable
data class ValidateResponse(
    val success: Boolean,
    val error: String? = null
)
