package cn.welmezo.logiai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails unless both keys are present.
 */
@Serializable
@SerialName("cn.welmezo.logiai.APIClient.requestAuthLink.AuthRequest")
data class AuthRequest(val email: String, val client: String)
