package io.renbeza.client.transaction

import io.renbeza.client.ClientCompatibility

/**
 * A feature a transaction asks for (enabled; null leaves it to the Renbeza app) and, where set, the
 * compatibility and supportability that apply to it instead of the request's.
 */
data class Feature(
        val enabled: Boolean?,
        val compatibility: ClientCompatibility? = null,
        val supportability: ClientCompatibility? = null
)
