package cn.welmezo.logiai

/**
 * 日志条目类型
 */
enum class LogEntryType {
    /**
     * Every LogEntry carries exactly one of these as its type.
     */
    USER,      // 用户输入
    ASSISTANT, // AI 回复
    SYSTEM,    // 系统消息
    GREETING,  // 问候语
    LOGI,
    IMAGE_GEN, // 图片生成
    HTML_GEN,  // HTML 生成
    DOWNLOAD   // 下载
}
