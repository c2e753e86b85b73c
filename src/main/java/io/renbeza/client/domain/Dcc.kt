package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.meta.json.AbstractOutput
import io.renbeza.client.toJson
import java.math.BigDecimal

/**
 * The dynamic currency conversion the card holder chose: the amount in the card's currency and the
 * rate it was converted at.
 */
class Dcc(val amount: Amount, val rate: BigDecimal) : Output {

    override fun writeTo(output: AbstractOutput<*>, alternate: Boolean) {
        output.field("amount", amount)
        output.field("rate", rate)
    }

    override fun toString(): String = toJson()
}
