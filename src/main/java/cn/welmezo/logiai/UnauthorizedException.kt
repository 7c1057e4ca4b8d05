package cn.welmezo.logiai

/**
 * The server answered 401: the session is not signed in.
 */
class UnauthorizedException : Exception("Not authorized. Please sign in again.")
