package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.Capabilities

/**
 * Asks the Renbeza app to let its user log in; the result is its capabilities afterwards.
 */
interface LoginRenbeza : Action<Capabilities>
