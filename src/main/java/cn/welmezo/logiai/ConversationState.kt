package cn.welmezo.logiai

/**
 * 对话状态
 */
enum class ConversationState {
    IDLE,                 // 未开始或已暂停
    WAITING_FOR_USER,     // 等待用户输入
    WAITING_FOR_RESPONSE, // 等待服务器回复
    PLAYING               // 播放语音回复
}
