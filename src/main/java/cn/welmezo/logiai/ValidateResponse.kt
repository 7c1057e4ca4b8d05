package cn.welmezo.logiai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The error field defaults to null, so replies without it still decode.
 */
@Serializable
@SerialName("cn.welmezo.logiai.APIClient.validateAccount.ValidateResponse")
data class ValidateResponse(
    val success: Boolean,
    val error: String? = null
)
