package cn.welmezo.logiai

import java.util.UUID

/**
 * 日志条目
 */
data class LogEntry(
    val id: String = UUID.randomUUID().toString(),
    val type: LogEntryType,
    val text: String,
    val label: String? = null,
    val url: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
