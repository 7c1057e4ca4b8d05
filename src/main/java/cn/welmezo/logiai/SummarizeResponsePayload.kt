package cn.welmezo.logiai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Summary and error default to null, so JSON lacking either still decodes.
 */
@Serializable
@SerialName("cn.welmezo.logiai.APIClient.summarizeForMemory.ResponsePayload")
data class SummarizeResponsePayload(
    val success: Boolean,
    val summary: String? = null,
    val error: String? = null
)
