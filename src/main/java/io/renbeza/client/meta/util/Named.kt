package io.renbeza.client.meta.util

/**
 * The same as meta.common's Named.
 */
typealias Named = io.renbeza.client.meta.common.Named
