package cn.welmezo.logiai

/**
 * Logi 录音信息
 * 记录录音时长、静音检测等信息
 */
data class LogiRecordingInfo(
    val durationSeconds: Double,
    val maxAveragePower: Float,
    val hasExceededSilenceThreshold: Boolean,
    val hasDetectedSpeech: Boolean,
    val usedVAD: Boolean,
    val silenceThreshold: Float
)
