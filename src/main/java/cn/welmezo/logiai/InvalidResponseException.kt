package cn.welmezo.logiai

/**
 * The server's reply was missing, unsuccessful or could not be read.
 */
class InvalidResponseException : Exception("Invalid response from server.")
