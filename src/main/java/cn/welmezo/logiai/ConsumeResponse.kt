package cn.welmezo.logiai

import kotlinx.serialization.Serializable

/**
 * Email, code and error default to null; only success is required.
 */
@Serializable
data class ConsumeResponse(
    val success: Boolean,
    val email: String? = null,
    val code: String? = null,
    val error: String? = null
)
