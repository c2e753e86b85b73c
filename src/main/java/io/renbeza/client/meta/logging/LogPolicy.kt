package io.renbeza.client.meta.logging

/**
 * The lowest level logged, and the level failures are logged at.
 */
class LogPolicy @JvmOverloads constructor(val minLevel: Int = 4, val failureLevel: Int = 6)
