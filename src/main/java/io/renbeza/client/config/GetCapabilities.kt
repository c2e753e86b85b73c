package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.Capabilities

/**
 * Asks the Renbeza app for its capabilities.
 */
interface GetCapabilities : Action<Capabilities>
