package cn.welmezo.logiai

import kotlinx.serialization.Serializable

/**
 * 清空对话历史使用的空请求体
 */
@Serializable
data class EmptyRequest(
    val unused: String = ""
)
