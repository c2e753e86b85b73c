package io.renbeza.client.domain

object DomainUtil {

    /** The scheme of that id and name. */
    @JvmStatic
    fun schemeOf(id: Int, name: String?): Scheme = if (id == Scheme.NO_SCHEME.id) Scheme.NO_SCHEME else Scheme(id, name)
}
