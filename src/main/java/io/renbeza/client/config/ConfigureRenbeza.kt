package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.Capabilities

/**
 * Asks the Renbeza app to let its user configure it; the result is its capabilities afterwards.
 */
interface ConfigureRenbeza : Action<Capabilities>
