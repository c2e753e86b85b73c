/*
 * Holds the JSON output type, whose outputs are JsonOutput instances made for it.
 */
package io.renbeza.client

import io.renbeza.client.meta.json.JsonOutput

object OutputTypes {

    @JvmField
    val JSON: OutputType<String> = OutputType("json") { JsonOutput(it) }
}
