/*
 * Serializable request pairing ltm text with text to add; maxChars defaults to null when omitted.
 */
package cn.welmezo.logiai

import kotlinx.serialization.Serializable

@Serializable
data class RememberRequestPayload(
    val ltm: String,
    val add: String,
    val maxChars: Int? = null
)
