package cn.welmezo.logiai

/**
 * A failed HTTP status or a server-side failure; the message defaults to the status code.
 */
class ServerException(val code: Int, message: String = "Server error: $code") : Exception(message)
