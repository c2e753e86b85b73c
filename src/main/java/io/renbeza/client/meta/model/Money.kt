package io.renbeza.client.meta.model

/**
 * An amount of money as the Renbeza app sends it: the domain's Amount.
 */
typealias Money = io.renbeza.client.domain.Amount
