/*
 * Serializable response with a success flag; ltmText uses the JSON key ltm_text, and it and error
 * default to null.
 */
package cn.welmezo.logiai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RememberResponsePayload(
    val success: Boolean,
    @SerialName("ltm_text") val ltmText: String? = null,
    val error: String? = null
)
