/*
 * Holds an email and a client string as a kotlinx-serializable data class.
 */
package cn.welmezo.logiai

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(val email: String, val client: String)
