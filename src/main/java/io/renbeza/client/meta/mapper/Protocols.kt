package io.renbeza.client.meta.mapper

import io.renbeza.client.meta.bundle.Protocol

/**
 * The protocol versions from which the Renbeza app's bundles carry more: payment processors (and
 * their acquirer stores and entries), localized text lists, store data references.
 */
object Protocols {

    private val PROCESSORS = Protocol(2)
    private val LOCALES = Protocol(3)
    private val STORE_REFERENCE = Protocol(4)

    @JvmStatic
    fun protocolWithProcessors(): Protocol = PROCESSORS

    @JvmStatic
    fun protocolWithLocales(): Protocol = LOCALES

    @JvmStatic
    fun protocolWithStoreReference(): Protocol = STORE_REFERENCE
}
