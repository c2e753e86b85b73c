package io.renbeza.client.transaction

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.RequestOptions
import java.util.Locale

/**
 * The options of a transaction's request: also the card applications (AIDs) the card may be read
 * with (null: all) and the card holder's locale.
 */
class TransactionRequestOptions @JvmOverloads constructor(
        compatibility: ClientCompatibility = ClientCompatibility.PARTIAL,
        supportability: ClientCompatibility = ClientCompatibility.PARTIAL,
        val applicationIds: List<String>? = null,
        val cardHolderLocale: Locale? = null
) : RequestOptions(compatibility, supportability) {

    override fun toString(): String = super.toString() + ", applicationIds=$applicationIds, cardHolderLocale=$cardHolderLocale"
}
