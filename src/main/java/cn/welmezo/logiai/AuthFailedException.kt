package cn.welmezo.logiai

/**
 * The server refused a sign-in step; the message is the server's error text.
 */
class AuthFailedException(message: String) : Exception(message)
