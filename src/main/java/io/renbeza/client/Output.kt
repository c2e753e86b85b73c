package io.renbeza.client

import io.renbeza.client.meta.json.AbstractOutput

/**
 * A value that writes itself as fields of an output, such as JSON.
 */
interface Output {

    fun writeTo(output: AbstractOutput<*>, alternate: Boolean)

    fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?): T {
        val output = type.newOutput()
        writeTo(output, alternate)
        return output.build()
    }
}

/**
 * The value as a JSON object.
 */
fun Output.toJson(): String = toOutput(OutputTypes.JSON, false, null)
