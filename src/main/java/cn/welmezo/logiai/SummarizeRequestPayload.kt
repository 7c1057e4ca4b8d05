/*
 * Serializable request body holding the whole conversation as one string.
 */
package cn.welmezo.logiai

import kotlinx.serialization.Serializable

@Serializable
data class SummarizeRequestPayload(val conversation: String)
