/*
 * Implements the get-capabilities callback by writing a capabilities result to the supplied Logger
 * one labelled line at a time, or by logging the failure when the request fails. onFailure picks
 * its message by whether a request is available. onSuccess prints the app and client descriptors,
 * readiness flags and supported actions. When terminal settings are present it also prints them
 * and each acquirer terminal, and it ends with values that CapabilitiesUtil derives from the whole
 * result. The client is read only for its own descriptor, and no state is kept between calls.
 */
package io.renbeza.client.samples

import io.renbeza.client.Capabilities
import io.renbeza.client.CapabilitiesUtil
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.transaction.PaymentTransaction

class CapabilitiesPrinter(private val client: Client, private val logger: Logger) : GetCapabilities {

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // A null request means no request id was obtained, so that message leaves it out.
        // Otherwise the request is built into the text now by the Kotlin string template, and the
        // %s is left for the logger to fill with the failure.
        val message = if (request == null) "Could not get request id for get capabilities: %s" else "Could not get capabilities: $request -> %s"
        // The logger takes the exception first, then the format and its argument;
        // asFailureException is handed the request even when it is null.
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: Capabilities) {
        val descriptor = result.descriptor
        // This descriptor belongs to the POS client, while result.descriptor belongs to the
        // Renbeza app. The two pairs of version lines compare them.
        val clientDescriptor = client.clientManager.descriptor
        val readiness = result.readiness
        logger("Renbeza app id:                  %s", descriptor.appId)
        logger("Renbeza app version:             %s", descriptor.app)
        logger("Renbeza sdk version:             %s", descriptor.sdk)
        logger("POS app version:                 %s", clientDescriptor.app)
        logger("POS sdk version:                 %s", clientDescriptor.sdk)
        logger("Renbeza descriptor:              %s", descriptor)
        logger("Renbeza compatibility:           %s", result.compatibility)
        logger("Renbeza ready:                   %s", readiness.ready)
        logger("Renbeza authenticated:           %s", readiness.authenticated)
        logger("Renbeza configured:              %s", readiness.configured)
        logger("Renbeza quarantined:             %s", readiness.quarantined)
        logger("Renbeza locked:                  %s", readiness.locked)
        logger("Partner merchant id:             %s", result.partnerId)
        logger("Privileges:                      %s", result.privileges)
        // Each action key is a class, so it is shown as its simple name joined to its value.
        // Sorting gives a fixed order whatever the map's iteration order, so LoginRenbeza=… always
        // prints before PaymentTransaction=….
        logger("Supported actions:               %s", result.supportedActions.map {it.key.simpleName + "=" + it.value}.sorted())
        // contains is asked by class object, the same kind of key used in supportedActions. The
        // three compatibility lines below index that map directly, which yields null for an action
        // that is absent.
        logger("Supports local login:            %s", result.contains(LoginRenbeza::class.java))
        logger("Supports local config:           %s", result.contains(ConfigureRenbeza::class.java))
        logger("Supports payment:                %s", result.contains(PaymentTransaction::class.java))
        logger("Compatibility local login:       %s", result.supportedActions[LoginRenbeza::class.java])
        logger("Compatibility local config:      %s", result.supportedActions[ConfigureRenbeza::class.java])
        logger("Compatibility payment:           %s", result.supportedActions[PaymentTransaction::class.java])
        logger("Supported locales:               %s", result.supportedLocales)
        logger("Supported localised text ids:    %s", result.supportedLocalisedTextIds)
        logger("Supported tipping variants:      %s", result.supportedTippingVariants)
        logger("Supported schemes:               %s", result.supportedSchemes)
        // The Elvis operator prints "none" instead of null when no default scheme is set.
        logger("Default scheme:                  %s", result.defaultScheme ?: "none")
        val terminal = result.terminal
        // Terminal details are optional; when they are absent the whole block, acquirer terminals
        // included, is skipped and output goes straight to the CapabilitiesUtil totals.
        if (terminal != null) {
            logger("Terminal config id:              %s", terminal.configId)
            logger("Partner terminal id:             %s", terminal.partnerId)
            logger("Terminal created:                %s", terminal.created)
            logger("Terminal changed:                %s", terminal.changed)
            logger("Terminal ready:                  %s", terminal.ready)
            logger("Linked store:                    %s", terminal.store)
            logger("Supported currencies:            %s", terminal.supportedCurrencies)
            // Each application-id map is shown as its entry count followed by its values; the keys
            // themselves are not printed.
            logger("Supported application ids:       %d = %s", terminal.supportedApplicationIds.size, terminal.supportedApplicationIds.values)
            logger("Configured application ids:      %d = %s", terminal.configuredApplicationIds.size, terminal.configuredApplicationIds.values)
            // A configured entry counts as non-supported when its nested aid.aid value is not a
            // key of supportedApplicationIds. For example, three configured entries of which two
            // match supported keys print "1 = [that one entry]". The filter runs twice, once for
            // the count and once for the list.
            logger("Non-supported application ids:   %d = %s", terminal.configuredApplicationIds.values.filterNot { terminal.supportedApplicationIds.containsKey(it.aid.aid) }.size, terminal.configuredApplicationIds.values.filterNot { terminal.supportedApplicationIds.containsKey(it.aid.aid) })
            // The leading %s becomes Derived or Applied from the policy's own derived flag. Both
            // words have seven letters, so the value column stays aligned either way.
            logger("%s cancellation policy:     %s", if (terminal.cancellationPolicy.derived) "Derived" else "Applied", terminal.cancellationPolicy)
            logger("%s dcc policy:              %s", if (terminal.dccPolicy.derived) "Derived" else "Applied", terminal.dccPolicy)
            logger("%s surcharge policy:        %s", if (terminal.surchargePolicy.derived) "Derived" else "Applied", terminal.surchargePolicy)
            logger("%s loyalty policy:          %s", if (terminal.loyaltyPolicy.derived) "Derived" else "Applied", terminal.loyaltyPolicy)
            logger("%s refund policy:           %s", if (terminal.refundPolicy.derived) "Derived" else "Applied", terminal.refundPolicy)
            logger("Configurability:                 %s", terminal.configurability)
            logger("Supportability:                  %s", terminal.supportability)
            logger("Derived:                         %s", terminal.derived)
            // forEachIndexed counts from zero, so index + 1 numbers the acquirer terminals from
            // #1.
            terminal.forEachIndexed { index, t ->
                logger("Acquirer terminal #%d", index + 1)
                logger("- Processor:                     %s", t.processor)
                logger("- Terminal id:                   %s", t.terminalId)
                logger("- Acquirer terminal id:          %s", t.acquirerTerminalId)
                logger("- Acquirer store id:             %s", t.acquirerStoreId)
                logger("- Supported application ids:     %d = %s", t.supportedApplicationIds.size, t.supportedApplicationIds.values)
                logger("- Configured application ids:    %d = %s", t.configuredApplicationIds.size, t.configuredApplicationIds.values)
                // This is the same configured-versus-supported check as at terminal level, but
                // against this acquirer terminal's own two maps.
                logger("- Non-supported application ids: %d = %s", t.configuredApplicationIds.values.filterNot { t.supportedApplicationIds.containsKey(it.aid.aid) }.size, t.configuredApplicationIds.values.filterNot { t.supportedApplicationIds.containsKey(it.aid.aid) })
                logger("- Cancellation policy:           %s", t.cancellationPolicy)
                logger("- Dcc policy:                    %s", t.dccPolicy)
                logger("- Surcharge policy:              %s", t.surchargePolicy)
                logger("- Loyalty policy:                %s", t.loyaltyPolicy)
                logger("- Refund policy:                 %s", t.refundPolicy)
                logger("- Configurability:               %s", t.configurability)
                logger("- Supportability:                %s", t.supportability)
            }
        }
        // These totals are computed from the whole result and are logged whether or not a terminal
        // was present.
        logger("All card application ids:        %s", CapabilitiesUtil.cardApplicationIds(result))
        logger("All card names:                  %s", CapabilitiesUtil.cardNames(result))
        logger("All card schemes:                %s", CapabilitiesUtil.cardSchemes(result))
        logger("Supported countries:             %s", CapabilitiesUtil.supportedCountries(result))
        logger("Supported languages:             %s", CapabilitiesUtil.supportedLanguages(result))
    }

}
