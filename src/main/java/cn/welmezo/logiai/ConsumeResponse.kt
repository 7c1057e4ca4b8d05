package cn.welmezo.logiai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Email, code and error default to null; only success is required.
 */
@Serializable
@SerialName("cn.welmezo.logiai.APIClient.consumeEmailAuth.ConsumeResponse")
data class ConsumeResponse(
    val success: Boolean,
    val email: String? = null,
    val code: String? = null,
    val error: String? = null
)
