package cn.welmezo.logiai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 清空对话历史使用的空请求体
 */
@Serializable
@SerialName("cn.welmezo.logiai.APIClient.clearHistory.EmptyRequest")
data class EmptyRequest(
    val unused: String = ""
)
