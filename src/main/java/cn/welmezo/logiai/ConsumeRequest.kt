package cn.welmezo.logiai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 邮箱验证码消费请求体
 */
@Serializable
data class ConsumeRequest(
    val email: String,
    @SerialName("auth_code")
    val authCode: String
)
