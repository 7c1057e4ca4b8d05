package cn.welmezo.logiai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing error key decodes as null, but success is required.
 */
@Serializable
@SerialName("cn.welmezo.logiai.APIClient.requestAuthLink.AuthResponse")
data class AuthResponse(
    val success: Boolean,
    val error: String? = null
)
