package io.renbeza.client

import io.renbeza.client.domain.ApplicationId
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Scheme

/**
 * Summaries of a capabilities result.
 */
object CapabilitiesUtil {

    /** The card applications the terminal supports, by AID. */
    @JvmStatic
    fun cardApplicationIds(capabilities: Capabilities): Collection<ApplicationId> =
            capabilities.terminal?.supportedApplicationIds?.values.orEmpty()

    @JvmStatic
    fun cardNames(capabilities: Capabilities): List<String> =
            cardApplicationIds(capabilities).mapNotNull { it.name }.distinct()

    /** The schemes of the terminal's card applications, else those the app names. */
    @JvmStatic
    fun cardSchemes(capabilities: Capabilities): List<Scheme> =
            cardApplicationIds(capabilities).mapNotNull { it.scheme }.distinct().ifEmpty { capabilities.supportedSchemes }

    @JvmStatic
    fun supportedCountries(capabilities: Capabilities): List<Country> =
            capabilities.supportedLocales.filter { it.country.isNotEmpty() }.map { Country.of(it) }.distinct()

    @JvmStatic
    fun supportedLanguages(capabilities: Capabilities): List<String> =
            capabilities.supportedLocales.map { it.language }.distinct()
}
