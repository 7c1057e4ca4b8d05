/*
 * Carries a success flag and an optional error string, which defaults to null when a decoded
 * payload omits it.
 */
package cn.welmezo.logiai

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val success: Boolean,
    val error: String? = null
)
