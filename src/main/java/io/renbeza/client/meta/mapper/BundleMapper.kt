/*
 * Converts PersistableBundle payloads into the client's model objects (stores, acquirer entries,
 * processor options, money, schemes, localized strings) and maps Failure values to ErrorInfo. Each
 * parser takes the bundle, the Protocol and an optional Logger. Comparisons against the Protocols
 * thresholds choose between the newer and the legacy bundle layouts. Lists go through parseChunks,
 * which walks indexed child bundles and, at FULL level (used when there is no logger), aborts on
 * the first bad item, or at PARTIAL level skips and counts it. Many parsers log at level 6 and
 * return null on empty or failing input. parseAcquirerStore, parseProcessorOptionsEntry and the
 * settings parsers throw BundleMappingException instead, which their callers catch.
 */
package io.renbeza.client.meta.mapper

import android.os.PersistableBundle

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Tier
import io.renbeza.client.domain.DomainUtil
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.PaymentProcessors
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.TerminalUtil
import io.renbeza.client.meta.bundle.BundleMappingException
import io.renbeza.client.meta.bundle.Bundles
import io.renbeza.client.meta.bundle.ListKind
import io.renbeza.client.meta.bundle.MappingLevel
import io.renbeza.client.meta.bundle.MetaList
import io.renbeza.client.meta.bundle.Protocol
import io.renbeza.client.meta.json.ErrorFailure
import io.renbeza.client.meta.json.ErrorInfo
import io.renbeza.client.meta.json.ErrorInfos
import io.renbeza.client.meta.json.LocalizedString
import io.renbeza.client.meta.json.MetaClient
import io.renbeza.client.meta.logging.LogMessage
import io.renbeza.client.meta.logging.Logger
import io.renbeza.client.meta.model.AcquirerEntry
import io.renbeza.client.meta.model.AcquirerStore
import io.renbeza.client.meta.model.AcquirerStoreData
import io.renbeza.client.meta.model.LimitSettings
import io.renbeza.client.meta.model.MerchantSettings
import io.renbeza.client.meta.model.Money
import io.renbeza.client.meta.model.NamePairSettings
import io.renbeza.client.meta.model.ProcessorAccount
import io.renbeza.client.meta.model.ProcessorOptions
import io.renbeza.client.meta.model.ProcessorOptionsEntry
import io.renbeza.client.meta.model.ProcessorSettings
import io.renbeza.client.meta.model.Store
import io.renbeza.client.meta.model.StoreState
import io.renbeza.client.meta.model.TransactionSettings
import io.renbeza.client.meta.util.CollectionMatch
import io.renbeza.client.meta.wire.keys.TextKeys
import io.renbeza.client.meta.wire.keys.config.AcquirerEntryKeys
import io.renbeza.client.meta.wire.keys.config.AcquirerStoreKeys
import io.renbeza.client.meta.wire.keys.config.ListInfoKeys
import io.renbeza.client.meta.wire.keys.config.MoneyKeys
import io.renbeza.client.meta.wire.keys.config.ProcessorAccountKeys
import io.renbeza.client.meta.wire.keys.config.ProcessorOptionsEntryKeys
import io.renbeza.client.meta.wire.keys.config.ProcessorOptionsKeys
import io.renbeza.client.meta.wire.keys.config.SchemeKeys
import io.renbeza.client.meta.wire.keys.config.SettingsKeys
import io.renbeza.client.meta.wire.keys.config.SharedKeys
import io.renbeza.client.meta.wire.keys.config.StoreDataKeys
import io.renbeza.client.meta.wire.keys.config.StoreKeys
import io.renbeza.client.meta.wire.keys.terminal.TerminalKeys

import java.util.Currency
import java.util.Locale

const val NOT_CONNECTED = 100
const val CODE_101 = 101
const val REPLY_TIMEOUT = 110
const val CONNECTION_CLOSED = 120
const val CODE_200 = 200
const val CODE_320 = 320
const val CODE_450 = 450
const val CODE_470 = 470
const val CODE_480 = 480
const val CODE_481 = 481
const val CODE_490 = 490
const val READ_FAILED = 500
const val CODE_510 = 510
const val CODE_520 = 520
const val CODE_600 = 600
const val CODE_999 = 999

/**
 * An ErrorFailure resolves its primary error. Any other Failure becomes an ErrorInfos entry with
 * its code negated and its origin kept, so code 110 gives -110.
 */
internal fun Failure.toErrorInfo(): ErrorInfo =
        if (this is ErrorFailure) errors.primary.resolve() else ErrorInfos.of(-code, origin)

/**
 * Returns a new mutable ArrayList with zero initial capacity, so each caller owns a separate
 * instance.
 */
internal fun <T> newEmptyList(): MutableList<T> = ArrayList(0)

/**
 * Prefers the failure's detailed error and treats a detailed code of 0 as absent. For a
 * non-ErrorFailure a detailedCode of 42 gives -42. When nothing detailed is found, it falls back
 * to the given code with the LOCAL tier, or returns null when that code is null too.
 */
internal fun Failure.toErrorInfoWithCode(code: Int? = null): ErrorInfo? {
    val info = if (this is ErrorFailure) {
        // A null detailed error returns null right away and skips the code fallback below, even
        // when a code was passed.
        val detailed = errors.detailed ?: return null
        if (detailed.code != 0) detailed.resolve() else null
    } else detailedCode?.takeIf { it != 0 }?.let {
        ErrorInfos.of(-it, origin)
    }
    return info ?: code?.let {
        ErrorInfos.of(it, Tier.LOCAL) // Fall back to a local error for the given code.
    }
}

/**
 * Returns null for a null or empty bundle, and for any exception, which is logged at level 6. From
 * protocolWithProcessors on, the terminal id and acquirer store id must be in the bundle and the
 * terminalId and acquirerStoreId parameters are ignored. Older protocols use those parameters and
 * fill gaps with "N/A".
 */
internal fun parseTerminalInfo(data: PersistableBundle?, terminalId: String?, acquirerStoreId: String?, protocol: Protocol, log: Logger?): ProcessorAccount? =
        if (data != null && !data.isEmpty) try {
            val reference = Bundles.get(data, ProcessorAccountKeys.reference)
            // Newer layout: a missing required key throws inside Bundles.require, and the catch
            // below turns that into null.
            if (protocol >= Protocols.protocolWithProcessors()) {
                val name = Bundles.get(data, ProcessorAccountKeys.processor)
                val processor = DomainLookup.lookup(PaymentProcessor::class.java, name)
                val tid = Bundles.require(data, ProcessorAccountKeys.terminalId, protocol)
                val acquirer = Bundles.require(data, SharedKeys.acquirerStoreId, protocol)
                val merchant = Bundles.get(data, ProcessorAccountKeys.merchantId)
                ProcessorAccount(processor, reference, tid, acquirer, merchant)
            } else {
                // Processor name is tried in this order: the bundle's processor key, then the
                // processor TerminalUtil derives from terminalId, then the account reference
                // itself. For example, with no processor key and no match for the terminal id,
                // reference "X" is looked up as the processor name.
                val name = Bundles.get(data, ProcessorAccountKeys.processor) ?: TerminalUtil.processor(terminalId)?.name ?: reference
                val processor = DomainLookup.lookup(PaymentProcessor::class.java, name)
                // With no reference in the bundle, the resolved processor's name serves as the
                // account reference.
                val accountReference = reference ?: processor.name
                val tid = terminalId ?: "N/A"
                val acquirer = acquirerStoreId ?: "N/A"
                val merchant = Bundles.get(data, ProcessorAccountKeys.merchantId) ?: "N/A"
                ProcessorAccount(processor, accountReference, tid, acquirer, merchant)
            }
        } catch (t: Throwable) {
            log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
            null
        } else null


/**
 * Returns null for an empty bundle, for the NO_SCHEME id and for any failure. Without optional, a
 * missing id throws in Bundles.require, is logged, and also ends in null.
 */
internal fun parseScheme(data: PersistableBundle?, protocol: Protocol, log: Logger?, optional: Boolean = false): Scheme? {
    if (data != null && !data.isEmpty) try {
        // With optional set, a missing id counts as NO_SCHEME, so null is returned instead of
        // failing.
        val id: Int = if (optional) Bundles.get(data, SchemeKeys.id) ?: Scheme.NO_SCHEME.id else Bundles.require(data, SchemeKeys.id, protocol)
        // The NO_SCHEME id maps to null rather than to a Scheme object; the name is looked up only
        // for other ids.
        if (id != Scheme.NO_SCHEME.id) {
            val name = Bundles.get(data, SchemeKeys.name)
            return DomainUtil.schemeOf(id, name)
        }
    } catch (t: Throwable) {
        log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
    }
    return null
}

/**
 * Unlike the nullable parsers, throws BundleMappingException for empty input and wraps any
 * failure. Through parseAcquirerStores and parseChunks, a bad item is skipped at PARTIAL level and
 * rewrapped with its "[i]" index at FULL level.
 */
internal fun parseAcquirerStore(data: PersistableBundle?, protocol: Protocol, id: Long): AcquirerStore =
        if (data != null && !data.isEmpty) try {
            val name = Bundles.require(data, AcquirerStoreKeys.processor, protocol)
            val processor = DomainLookup.lookup(PaymentProcessor::class.java, name)
            val reference = Bundles.require(data, AcquirerStoreKeys.acquirerStoreId, protocol)
            val shared = Bundles.require(data, AcquirerStoreKeys.shared, protocol)
            AcquirerStore(id, processor, reference, shared)
        } catch (t: Throwable) {
            throw BundleMappingException(protocol, data, null, t)
        } else throw BundleMappingException(protocol, data, null, null)

/**
 * Returns null for empty input or any failure, logged only when a logger is present. The nested
 * options, transaction, names, settings, merchant and limits sections are each parsed by their own
 * helper.
 */
internal fun parseAcquirerEntry(data: PersistableBundle?, protocol: Protocol, log: Logger?): AcquirerEntry? =
        if (data != null && !data.isEmpty) try {
            val processor = DomainParser.parse(Bundles.get(data, AcquirerEntryKeys.processor), PaymentProcessor::class.java)
            val id = Bundles.get(data, AcquirerEntryKeys.id)
            val terminalId = Bundles.get(data, AcquirerEntryKeys.terminalId)
            val acquirerStoreId = Bundles.get(data, AcquirerEntryKeys.acquirerStoreId)
            val enabled = Bundles.require(data, AcquirerEntryKeys.enabled, protocol)
            val optionsBundle = Bundles.get(data, AcquirerEntryKeys.options)
            // With no logger, one bad option entry makes parseChunks throw, and the catch below
            // turns the whole acquirer entry into null. With a logger, bad options are skipped and
            // counted.
            val level = if (log == null) MappingLevel.FULL else MappingLevel.PARTIAL
            val options = optionsBundle?.let {
                parseChunks(it, protocol, log, level) { item, _ ->
                    parseProcessorOptionsEntry(item, protocol, log)
                }
            }
            // parseChunks returns null for an empty list without list info, so that case becomes a
            // new empty list.
            val entries = options ?: newEmptyList()
            // Older protocols carry the terminal id in the first position and no secondary id.
            val first: String?
            val second: String?
            if (protocol <= Protocols.protocolWithProcessors()) {
                first = terminalId
                second = "N/A"
            } else {
                first = id
                second = terminalId
            }
            // The settings helpers replace a missing bundle with an empty one and throw
            // BundleMappingException on failure, which the catch below turns into a null entry.
            val transaction = parseTransactionInfo(Bundles.get(data, AcquirerEntryKeys.transaction), protocol, processor)
            val names = parseNamePair(Bundles.get(data, AcquirerEntryKeys.names), protocol, processor)
            val settings = parseSettings(Bundles.get(data, AcquirerEntryKeys.settings), protocol, processor)
            val merchant = parseMerchantSettings(Bundles.get(data, AcquirerEntryKeys.merchant), protocol, processor)
            val limits = parseLimitSettings(Bundles.get(data, AcquirerEntryKeys.limits), protocol, processor)
            AcquirerEntry(protocol, processor, first, second, acquirerStoreId, entries, transaction, names, settings, merchant, limits, enabled)
        } catch (t: Throwable) {
            log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
            null
        } else null

/**
 * The amount is required and the currency optional; empty input or a failure gives null.
 */
internal fun parseMoney(data: PersistableBundle?, protocol: Protocol, log: Logger?): Money? =
        if (data != null && !data.isEmpty) try {
            Money.of(Bundles.require(data, MoneyKeys.amount, protocol), Bundles.get(data, MoneyKeys.currency))
        } catch (t: Throwable) {
            log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
            null
        } else null

/**
 * The logger defaults to the client's own logger; the same holds for newFailureLogger below.
 */
internal fun newClientLogger(client: MetaClient, log: Logger? = client.log): ClientLogger =
        DefaultClientLogger(client, log)

internal fun newFailureLogger(client: MetaClient, log: Logger? = client.log): FailureLogger =
        DefaultFailureLogger(client, log)

/**
 * Delegates to toMappingLevel, so both names give the same result.
 */
internal fun ClientCompatibility?.toCompatibilityLevel(): MappingLevel? =
        toMappingLevel()

/**
 * Null stays null and FULL maps to FULL; every other compatibility, NONE included, maps to
 * PARTIAL.
 */
internal fun ClientCompatibility?.toMappingLevel(): MappingLevel? =
        when (this) {
            null -> null
            ClientCompatibility.FULL -> MappingLevel.FULL
            else -> MappingLevel.PARTIAL
        }

/**
 * Returns a pair of store data and a result code, or null for empty or failing input. The code is
 * 2 when the legacy path found no options, else 0. Three branches fill a seven-slot list (version,
 * created, updated, expires, state index, active, acquirers) that is read back by position below.
 * Store data is built only when both acquirers and store are non-null.
 */
internal fun parseStoreAndCurrencies(data: PersistableBundle?, protocol: Protocol, store: Store?, supportedCurrencies: Collection<Currency>, log: Logger?): Pair<AcquirerStoreData?, Int>? {
    if (data != null && !data.isEmpty) try {
        // Starts as the terminal id, which also selects the legacy branch; newer protocols replace
        // it.
        var reference = Bundles.get(data, TerminalKeys.terminalId)
        var result = 0
        val values: List<Any?>
        if (protocol >= Protocols.protocolWithProcessors()) {
            val bundle = Bundles.get(data, TerminalKeys.storeData)
            // From protocolWithStoreReference on, the reference comes from the store-data bundle.
            // Between protocolWithProcessors and that version, it is the terminal id's
            // String.hashCode() as decimal text, e.g. "12345", which can be negative.
            reference = if (protocol >= Protocols.protocolWithStoreReference()) {
                bundle?.let { Bundles.get(it, StoreDataKeys.reference) }
            } else {
                reference?.hashCode()?.toString()
            }
            // The order of this list must match the indexed reads after the branches; a missing
            // store-data bundle leaves the first six slots null.
            values = listOf(
                    bundle?.let { Bundles.get(it, StoreDataKeys.version) },
                    bundle?.let { Bundles.get(it, StoreDataKeys.created) },
                    bundle?.let { Bundles.get(it, StoreDataKeys.updated) },
                    bundle?.let { Bundles.get(it, StoreDataKeys.expires) },
                    bundle?.let { Bundles.get(it, StoreDataKeys.state) },
                    bundle?.let { Bundles.get(it, StoreDataKeys.active) },
                    parseAcquirerEntries(bundle?.let { Bundles.get(it, StoreDataKeys.acquirers) }, protocol, log))
        } else if (reference != null) {
            // Legacy terminals: derive a single acquirer entry from the terminal data.
            val terminalId = reference
            // Legacy branch: a single acquirer entry is built from the terminal's account, options
            // and limits keys.
            val accountBundle = Bundles.get(data, TerminalKeys.account)
            val acquirerStoreId = store?.acquirerStoreId
            // When the account bundle yields no processor, the processor parsed from "UNKNOWN" is
            // used.
            val processor = parseTerminalInfo(accountBundle, terminalId, acquirerStoreId, protocol, log)?.processor
                    ?: DomainParser.parse("UNKNOWN", PaymentProcessor::class.java)
            val optionsBundle = Bundles.get(data, TerminalKeys.options)
            // Same rule as elsewhere, written inverted: PARTIAL with a logger, FULL without one.
            val level = if (log != null) MappingLevel.PARTIAL else MappingLevel.FULL
            val options = optionsBundle?.let {
                // Legacy options carry no priority or support flag, so the chunk index becomes the
                // priority and each entry is marked FULL compatibility.
                parseChunks(it, protocol, log, level) { item, index ->
                    parseProcessorOptions(item, protocol, log)?.let { processorOptions ->
                        ProcessorOptionsEntry(processorOptions, index, ClientCompatibility.FULL)
                    }
                }
            }
            val entries: List<ProcessorOptionsEntry>
            // options is null both when there is no options bundle and when parseChunks found
            // nothing in a bundle without list info; both cases give result code 2.
            if (options == null) {
                entries = emptyList()
                result = 2
            } else {
                entries = options
                result = 0
            }
            // The NETS check selects the flags passed into each settings object below.
            val nets = processor == PaymentProcessors.NETS
            val active = true
            // Falls back from the acquirer store id to the store's numeric id as text, then to
            // "N/A" when there is no store.
            val storeId = store?.acquirerStoreId ?: store?.id?.toString() ?: "N/A"
            val transaction = TransactionSettings(processor, nets, inferred = false)
            val names = NamePairSettings(processor, nets, false)
            val settings = ProcessorSettings(nets, processor, false)
            val merchant = MerchantSettings(processor, if (nets) null else false, nets)
            val limits = LimitSettings(processor, nets, Bundles.get(data, TerminalKeys.limits), null, !nets)
            // Only the active and acquirers slots are filled, so version and timestamps stay null
            // and the state resolves to UNKNOWN.
            values = listOf(null, null, null, null, null, active,
                    listOf(AcquirerEntry(protocol, processor, terminalId, "N/A", storeId, entries, transaction, names, settings, merchant, limits, true)))
            // Cleared so the store data built below takes "N/A" as its reference.
            reference = null
        } else {
            // Neither the newer protocol nor a terminal id: acquirers stays null, so the function
            // returns null store data with code 0.
            values = listOf(null, null, null, null, null, null, null)
        }

        // Safe casts turn a value of an unexpected type into null instead of throwing.
        val version = values[0] as? String
        val created = values[1] as? Long
        val updated = values[2] as? Long
        val expires = values[3] as? Long
        val stateIndex = values[4] as? Int
        val active = values[5] as? Boolean
        @Suppress("UNCHECKED_CAST")
        val acquirers = values[6] as? List<AcquirerEntry>
        // The wire index is shifted by one: 0 picks StoreState.values()[1] and -1 picks the first
        // constant. An out-of-range or missing index gives UNKNOWN.
        val state = stateIndex?.let {
            (try {
                StoreState.values()[it + 1]
            } catch (t: Throwable) {
                null
            }) ?: StoreState.UNKNOWN
        } ?: StoreState.UNKNOWN

        // An active flag that is missing or null counts as false.
        val storeData = if (acquirers != null && store != null) {
            val storeData = AcquirerStoreData(protocol, reference ?: "N/A", active == true, version, store, supportedCurrencies, acquirers, created, updated, expires, state)
            // Compares the processors configured on the store with those TerminalUtil derives from
            // the new data. A mismatch is only reported at level 5 and never rejects the data.
            val processors = store.acquirerStores.map { it.processor }
            val expected = TerminalUtil.processors(storeData)
            if (!CollectionMatch.matches(processors, expected) && log != null && log.isLoggable(5)) {
                // A formatting failure is swallowed. A LogMessage result goes to report, and any
                // other non-null result goes to reportFormatted.
                val message: Any? = try {
                    log.format("Configured store has unexpected processors: (%s, %s) -> %s !~ %s", store.id, store.name, processors, expected)
                } catch (t: Throwable) {
                    null
                }
                if (message is LogMessage) {
                    log.report(log.tag, 5, message)
                } else if (message != null) {
                    log.reportFormatted(log.tag, 5, message)
                }
            }
            storeData
        } else null
        return storeData to result
    } catch (t: Throwable) {
        log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
    }
    return null
}

/**
 * Delegates unchanged to parseStoreAndCurrencies.
 */
internal fun parseStoreWithProcessors(bundle: PersistableBundle?, protocol: Protocol, store: Store?, supportedCurrencies: Collection<Currency>, log: Logger?): Pair<AcquirerStoreData?, Int>? =
        parseStoreAndCurrencies(bundle, protocol, store, supportedCurrencies, log)

/**
 * A null or empty bundle is replaced by a new empty PersistableBundle, so missing keys read as
 * absent values and a settings object is still built. Any failure is wrapped in
 * BundleMappingException. The four parsers that follow use the same pattern.
 */
internal fun parseSettings(data: PersistableBundle?, protocol: Protocol, processor: PaymentProcessor): ProcessorSettings? {
    val _data = if (data != null && !data.isEmpty) data else PersistableBundle()

    return try {
        ProcessorSettings(Bundles.get(_data, SettingsKeys.settingsSupported), processor, false)
    }catch (t: Throwable) { throw BundleMappingException(protocol, _data, null, t) }
}

internal fun parseMerchantSettings(data: PersistableBundle?, protocol: Protocol, processor: PaymentProcessor): MerchantSettings? {
    val _data = if (data != null && !data.isEmpty) data else PersistableBundle()

    return try {
        MerchantSettings(processor, Bundles.get(_data, SettingsKeys.merchantSupported), false)
    }catch (t: Throwable) { throw BundleMappingException(protocol, _data, null, t) }
}

/**
 * Reads the supported flag, the value and the options from the same bundle, each optional.
 */
internal fun parseLimitSettings(data: PersistableBundle?, protocol: Protocol, processor: PaymentProcessor): LimitSettings? {
    val _data = if (data != null && !data.isEmpty) data else PersistableBundle()

    return try {
        LimitSettings(processor, Bundles.get(_data, SettingsKeys.limitsSupported), Bundles.get(_data, SettingsKeys.limitsValue), Bundles.get(_data, SettingsKeys.limitsOptions), false)
    }catch (t: Throwable) { throw BundleMappingException(protocol, _data, null, t) }
}

internal fun parseNamePair(data: PersistableBundle?, protocol: Protocol, processor: PaymentProcessor): NamePairSettings? {
    val _data = if (data != null && !data.isEmpty) data else PersistableBundle()

    return try {
        NamePairSettings(processor, Bundles.get(_data, SettingsKeys.namesSupported), false)
    }catch (t: Throwable) { throw BundleMappingException(protocol, _data, null, t) }
}

/**
 * Reads the supported flag and the options; both may be absent.
 */
internal fun parseTransactionInfo(data: PersistableBundle?, protocol: Protocol, processor: PaymentProcessor): TransactionSettings? {
    val _data = if (data != null && !data.isEmpty) data else PersistableBundle()

    return try {
        TransactionSettings(processor, Bundles.get(_data, SettingsKeys.transactionSupported), Bundles.get(_data, SettingsKeys.transactionOptions), false)
    }catch (t: Throwable) { throw BundleMappingException(protocol, _data, null, t) }
}

/**
 * The id and name are read together through requirePair, while details stay optional. Empty input
 * or a failure is logged and gives null.
 */
internal fun parseProcessorOptions(data: PersistableBundle?, protocol: Protocol, log: Logger?): ProcessorOptions? =
        if (data != null && !data.isEmpty) try {
            val (id, name) = Bundles.requirePair(data, ProcessorOptionsKeys.id, ProcessorOptionsKeys.name, protocol)

            ProcessorOptions(id, name, Bundles.get(data, ProcessorOptionsKeys.details))
        } catch (t: Throwable) {
            log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
            null
        } else null

/**
 * Never returns null: empty input, missing options or a missing priority or supported flag all
 * throw BundleMappingException. A missing options bundle first throws with the options key, then
 * the catch rewraps it, so the thrown exception carries it as its cause.
 */
internal fun parseProcessorOptionsEntry(data: PersistableBundle?, protocol: Protocol, log: Logger?): ProcessorOptionsEntry =
        if (data != null && !data.isEmpty) try {
            val optionsKey = ProcessorOptionsEntryKeys.options
            val options = parseProcessorOptions(Bundles.get(data, optionsKey), protocol, log)
                    ?: throw BundleMappingException(protocol, data, optionsKey?.key, null)
            val priority = Bundles.require(data, ProcessorOptionsEntryKeys.priority, protocol)
            // The supported flag maps to FULL when true and NONE when false.
            val compatibility = if (Bundles.require(data, ProcessorOptionsEntryKeys.supported, protocol)) ClientCompatibility.FULL else ClientCompatibility.NONE
            ProcessorOptionsEntry(options, priority, compatibility)
        } catch (t: Throwable) {
            throw BundleMappingException(protocol, data, null, t)
        } else throw BundleMappingException(protocol, data, null, null)

/**
 * A null bundle gives null. An empty bundle without list info also gives null through parseChunks,
 * which leads parseStore to its single default acquirer store. Every parsed store gets the same
 * parent store id.
 */
internal fun parseAcquirerStores(data: PersistableBundle?, protocol: Protocol, id: Long, log: Logger?): List<AcquirerStore>? {
    val level = if (log == null) MappingLevel.FULL else MappingLevel.PARTIAL
    if (data == null) return null
    return parseChunks(data, protocol, log, level) { item, _ ->
        parseAcquirerStore(item, protocol, id)
    }
}

/**
 * Never returns null: a missing bundle or an empty result becomes a new empty list.
 */
internal fun parseAcquirerEntries(data: PersistableBundle?, protocol: Protocol, log: Logger?): List<AcquirerEntry> {
    val level = if (log == null) MappingLevel.FULL else MappingLevel.PARTIAL
    val list = data?.let {
        parseChunks(it, protocol, log, level) { item, _ ->
            parseAcquirerEntry(item, protocol, log)
        }
    }
    return list ?: newEmptyList()
}

/**
 * Below protocolWithLocales a single locale and text are read and given the fixed priority -30;
 * newer protocols read the text list. Any failure returns null without logging, unlike the other
 * parsers.
 */
internal fun parseLocalizedStrings(data: PersistableBundle?, protocol: Protocol, log: Logger?): LocalizedString? =
        if (data != null && !data.isEmpty) try {
            val key = Bundles.require(data, TextKeys.key, protocol)
            val short = Bundles.require(data, TextKeys.shortText, protocol)

            val list: Collection<Triple<Int, Locale, String>>? = if (protocol < Protocols.protocolWithLocales()) listOf(
                    Triple(-30,
                            Locale.forLanguageTag(Bundles.require(data, TextKeys.locale, protocol)), Bundles.require(data, TextKeys.text, protocol))) else {
                Bundles.require(data, TextKeys.texts, protocol)?.let {
                    parseLocalizedList(it, protocol, log)
                }
            }
            // Entries are ordered by descending priority before being keyed by locale.
            val rawLocalizedStrings: Map<Locale, String>? = list?.takeIf { it.isNotEmpty() }?.run {
                sortedBy { -it.first }.associate { (_, locale, value) ->
                    locale to value
                }
            }

            // A missing or empty list maps English to the key itself.
            LocalizedString(key, rawLocalizedStrings ?: mapOf(Locale.ENGLISH to key), short)
        } catch (t: Throwable) {
            null
        } else null

/**
 * Returning null for a null chunk drops it from the list. A missing locale, text or priority
 * throws and is handled by parseChunks according to level.
 */
private fun parseLocalizedList(bundle: PersistableBundle, protocol: Protocol, log: Logger?): Collection<Triple<Int, Locale, String>>? {
    val level = if (log == null) MappingLevel.FULL else MappingLevel.PARTIAL
    return parseChunks(bundle, protocol, log, level) { chunk, _ ->
        if (chunk == null) return@parseChunks null
        val locale = Locale.forLanguageTag(Bundles.require(chunk, TextKeys.locale, protocol))
        val value = Bundles.require(chunk, TextKeys.text, protocol)
        val priority = Bundles.require(chunk, TextKeys.priority, protocol)
        Triple(priority, locale, value)
    }
}

/**
 * Returns null for empty input or any failure, which is logged. The id, merchant id and address
 * fields are required; name, demo, phone, email and time zone are optional.
 */
internal fun parseStore(data: PersistableBundle?, protocol: Protocol, log: Logger?): Store? {
    var store: Store? = null
    if (data != null && !data.isEmpty) {
        try {
            val id = Bundles.require(data, StoreKeys.id, protocol)
            val merchantId = Bundles.require(data, StoreKeys.merchantId, protocol)
            val acquirerStores: List<AcquirerStore>
            if (protocol >= Protocols.protocolWithProcessors()) {
                // A missing or empty acquirer-store list becomes one AcquirerStore carrying the
                // store id, with no processor or reference and shared set to true.
                acquirerStores = parseAcquirerStores(Bundles.get(data, StoreKeys.acquirerStores), protocol, id, log)
                        ?: run {
                            log?.log(6, "Missing acquirer stores, defaulting to store id: %s -> %s", id, merchantId)
                            listOf(AcquirerStore(id, null, null, true))
                        }
            } else {
                // Legacy layout: a missing acquirer store id is logged and does not abort the
                // store; the single acquirer store then gets a null reference.
                val acquirerStoreId = try {
                    Bundles.require(data, StoreKeys.acquirerStoreId, protocol)
                } catch (t: Throwable) {
                    log?.log(6, t, "Missing acquirer store id, defaulting to store id: %s -> %s", id, merchantId)
                    null
                }
                acquirerStores = listOf(AcquirerStore(id, null, acquirerStoreId, true))
            }
            val name = Bundles.get(data, StoreKeys.name)
            val address = Bundles.require(data, StoreKeys.address, protocol)
            val postalCode = Bundles.require(data, StoreKeys.postalCode, protocol)
            val city = Bundles.require(data, StoreKeys.city, protocol)
            val country = Bundles.require(data, StoreKeys.country, protocol)
            // demo defaults to false. Phone and email go through nullIfNotAvailable before being
            // stored.
            val demo = Bundles.get(data, StoreKeys.demo) ?: false
            val phoneNumber = ClientUtil.nullIfNotAvailable(Bundles.get(data, StoreKeys.phoneNumber))
            val email = ClientUtil.nullIfNotAvailable(Bundles.get(data, StoreKeys.email))
            val timeZone = Bundles.get(data, StoreKeys.timeZone)
            store = Store(id, name, acquirerStores, merchantId, address, postalCode, city, country, phoneNumber, email, timeZone, demo)
        } catch (t: Throwable) {
            log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
        }
    }
    return store
}

// Parses the indexed child bundles of a list bundle, along with its optional list info.
private inline fun <T : Any> parseChunks(bundle: PersistableBundle, protocol: Protocol, log: Logger?, level: MappingLevel, item: (PersistableBundle?, Int) -> T?): List<T>? {
    // The item count comes from the "s" key when present, else from the bundle's total key count.
    val limit = Bundles.get(bundle, "s", Int::class.java) ?: bundle.size()
    // List info exists only when the count key is present; otherwise the result is a plain list.
    val count = Bundles.get(bundle, ListInfoKeys.count)
    val info = if (count != null) {
        val index = Bundles.get(bundle, ListInfoKeys.index) ?: 0
        val total = Bundles.get(bundle, ListInfoKeys.total)
        // When not given, last is true once index reaches total, e.g. index 3 with total 3. It is
        // false when total is absent.
        val last = Bundles.get(bundle, ListInfoKeys.last) ?: (total != null && index >= total)
        val truncated = Bundles.get(bundle, ListInfoKeys.truncated) ?: false
        val ordered = Bundles.get(bundle, ListInfoKeys.ordered) ?: true
        // A kind ordinal outside ListKind's range becomes null instead of failing.
        val kind = Bundles.get(bundle, ListInfoKeys.kind)?.let {
            try {
                ListKind.values()[it]
            } catch (e: Exception) {
                null
            }
        }
        MetaList.Info(count, index, total, truncated, last, kind, ordered)
    } else null

    val list = ArrayList<T>(limit)
    var failures = 0
    // Items come from indices 0 to limit-1. A null item is dropped and not counted as a failure.
    // At FULL level the first exception is rethrown wrapped with its "[i]" index; at PARTIAL level
    // it is counted, logged at level 5, and the loop goes on.
    for (i in 0 until limit) try {
        item.invoke(Bundles.at(bundle, i), i)?.let { list.add(it) }
    } catch (t: Throwable) {
        if (level == MappingLevel.FULL) throw BundleMappingException(protocol, bundle, "[$i]", t) else {
            failures++
            log?.log(5, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s", bundle, i, t)
        }
    }

    // Without list info an empty list becomes null, which callers replace with their defaults.
    // With list info a MetaList is returned even when empty, carrying the failure count.
    val result: List<T>? = if (info == null) {
        list.takeIf { it.isNotEmpty() }
    } else {
        info.setFailures(failures)
        MetaList(list, info)
    }

    // A summary is logged at level 6 only when some items failed. The detail is the list info, or
    // the limit when there is none. Formatting errors are swallowed, and a LogMessage goes through
    // write while other results go through writeFormatted.
    if (log != null && failures > 0 && log.isLoggable(6)) {
        val message: Any? = try {
            log.format("__bc34042c0c611ec4eb7ce33478d3748de8211ed98095282383fe91fb3459cddb6743e11c19235cab2c111f688ed27569__%d__f221112cc6cd2a0942615ce84c754508__%s", failures, info ?: limit)
        } catch (t: Throwable) {
            null
        }
        if (message is LogMessage) {
            log.write(log.tag, 6, message)
        } else if (message != null) {
            log.writeFormatted(log.tag, 6, message)
        }
    }
    return result
}
