package io.renbeza.client.meta

/**
 * Marks a value that is only valid during the call it is passed to: do not keep it.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class ShortLived
