package io.renbeza.client.meta.bundle

import android.os.PersistableBundle

/**
 * A bundle that could not be mapped at the protocol: the path of the key or item that failed
 * (such as "amount" or "[3]"), when known, and why.
 */
class BundleMappingException(
        val protocol: Protocol,
        val data: PersistableBundle?,
        val path: String?,
        cause: Throwable?
) : Exception("Cannot map " + (path ?: "bundle") + " at protocol " + protocol + ": " + data, cause)
