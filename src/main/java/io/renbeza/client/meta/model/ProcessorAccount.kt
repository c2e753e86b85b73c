package io.renbeza.client.meta.model

/**
 * The same as meta.payment's ProcessorAccount.
 */
typealias ProcessorAccount = io.renbeza.client.meta.payment.ProcessorAccount
