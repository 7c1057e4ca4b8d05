package cn.welmezo.logiai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("cn.welmezo.logiai.APIClient.summarizeForMemory.RequestPayload")
data class SummarizeRequestPayload(val conversation: String)
