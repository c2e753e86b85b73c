package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.meta.json.AbstractOutput
import io.renbeza.client.toJson
import java.util.Currency
import java.util.Locale

/**
 * What the Renbeza app read from the card: its application and the acquirer terminal's one, its
 * scheme, masked number and currency, and the card's locales in its order of preference, each with
 * the locale the app supports for it (null when it supports none).
 */
class CardData(
        val aid: ApplicationId,
        val acquirerAid: AcquirerApplicationId,
        val scheme: Scheme?,
        val partialPan: String?,
        val cardCurrency: Currency?,
        val cardLocales: Map<Locale, Locale?>?
) : Output {

    override fun writeTo(output: AbstractOutput<*>, alternate: Boolean) {
        output.field("aid", aid)
        output.field("acquirerAid", acquirerAid)
        output.field("scheme", scheme)
        output.field("partialPan", partialPan)
        output.field("cardCurrency", cardCurrency)
        output.field("cardLocales", cardLocales?.mapKeys { it.key.toLanguageTag() })
    }

    override fun toString(): String = toJson()
}

/** The supported locales for the card's locales, in the card's order of preference. */
fun CardData.supportedCardLocales(): List<Locale> = cardLocales?.values?.filterNotNull().orEmpty()

/** The supported locale the card prefers, if any. */
fun CardData.supportedCardLocale(): Locale? = supportedCardLocales().firstOrNull()
