/*
 * Describes a card application and writes it as its aid, name and scheme.
 */
package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.meta.json.AbstractOutput
import io.renbeza.client.toJson

/**
 * A card application (EMV AID) with its name and scheme.
 */
class ApplicationId(val aid: String, val name: String?, val scheme: Scheme?) : Output {

    override fun writeTo(output: AbstractOutput<*>, alternate: Boolean) {
        output.field("aid", aid)
        output.field("name", name)
        output.field("scheme", scheme)
    }

    /**
     * Equality and hashing use only aid, so two entries with the same AID but different names or
     * schemes are equal.
     */
    override fun equals(other: Any?): Boolean = other is ApplicationId && other.aid == aid

    override fun hashCode(): Int = aid.hashCode()

    override fun toString(): String = toJson()
}
