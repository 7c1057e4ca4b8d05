package cn.welmezo.logiai

/**
 * A reply to a typed or spoken prompt; transcribedPrompt is set only for audio.
 */
data class ChatResponse(
    val text: String,
    val ltmUpdate: String?,
    val purged: Boolean,
    val observations: List<String>?,
    val transcribedPrompt: String? = null,
    val toolStatusMessage: String?,
    val conversationId: String? = null
)
