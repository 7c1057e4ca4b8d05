package cn.welmezo.logiai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Email and code have no defaults; decoding fails if either is missing.
 */
@Serializable
@SerialName("cn.welmezo.logiai.APIClient.validateAccount.ValidateRequest")
data class ValidateRequest(
    val email: String,
    val code: String
)
