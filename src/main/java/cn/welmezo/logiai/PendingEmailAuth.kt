package cn.welmezo.logiai

/**
 * A sign-in link that was opened but not yet exchanged for credentials.
 */
data class PendingEmailAuth(
    val email: String,
    val authCode: String
)
