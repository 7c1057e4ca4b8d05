/*
 * Serializable summarize result: a success flag, with optional summary text or error message
 * defaulting to null.
 */
package cn.welmezo.logiai

import kotlinx.serialization.Serializable

@Serializable
data class SummarizeResponsePayload(
    val success: Boolean,
    val summary: String? = null,
    val error: String? = null
)
