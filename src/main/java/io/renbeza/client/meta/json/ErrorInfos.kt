package io.renbeza.client.meta.json

import io.renbeza.client.Tier

/**
 * The errors the Renbeza app reported for a failure: the primary one and, when sent, the detailed
 * one.
 */
class ErrorInfos(val primary: ErrorInfo, val detailed: ErrorInfo? = null) {

    override fun toString(): String = "$primary" + (detailed?.let { " / $it" } ?: "")

    companion object {
        @JvmStatic
        fun of(code: Int, origin: Tier): ErrorInfo = ErrorInfo(code, origin)
    }
}
