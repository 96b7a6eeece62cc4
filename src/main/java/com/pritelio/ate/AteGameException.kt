package com.pritelio.ate

/**
 * The SDK's own error: a wrong setup (missing manifest entries, SDK not initialised, a callback
 * manager not made by the Factory) or a login that failed.
 */
class AteGameException(message: String?) : RuntimeException(message)
