/*
 * Checks the mappers that turn PersistableBundle trees into stores, store data, localized strings
 * and schemes, under Robolectric so real bundles exist. Helpers build bundles from typed keys, and
 * lists as bundles that hold each item under its index with an optional count entry. The tests
 * cover nested lists and their defaults, priority order, optional values and a broken list item.
 * With a null logger the mapper throws, or parseStore returns null. With a logger the item is left
 * out, counted and logged at level 6.
 */
package io.renbeza.client.meta.mapper

import android.os.PersistableBundle
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.PaymentProcessors
import io.renbeza.client.meta.bundle.BundleKey
import io.renbeza.client.meta.bundle.BundleMappingException
import io.renbeza.client.meta.bundle.MetaList
import io.renbeza.client.meta.bundle.Protocol
import io.renbeza.client.meta.logging.LogPolicy
import io.renbeza.client.meta.logging.LogSink
import io.renbeza.client.meta.logging.Logger
import io.renbeza.client.meta.model.StoreState
import io.renbeza.client.meta.wire.keys.TextKeys
import io.renbeza.client.meta.wire.keys.config.AcquirerEntryKeys
import io.renbeza.client.meta.wire.keys.config.AcquirerStoreKeys
import io.renbeza.client.meta.wire.keys.config.ListInfoKeys
import io.renbeza.client.meta.wire.keys.config.ProcessorOptionsEntryKeys
import io.renbeza.client.meta.wire.keys.config.ProcessorOptionsKeys
import io.renbeza.client.meta.wire.keys.config.SchemeKeys
import io.renbeza.client.meta.wire.keys.config.SettingsKeys
import io.renbeza.client.meta.wire.keys.config.StoreDataKeys
import io.renbeza.client.meta.wire.keys.config.StoreKeys
import io.renbeza.client.meta.wire.keys.terminal.TerminalKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Currency
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BundleMapperTest {

    private val protocol = Protocol(4)
    private val lines = ArrayList<String>()
    /**
     * Each logged message is stored as its level, a space and the text, so tests find level 6
     * lines by the "6 " prefix.
     */
    private val log = Logger("test", LogPolicy(2), LogSink { level, _, message, _ -> lines.add("$level $message") })

    /**
     * Stores each value under its key's name with the putter for its runtime type; any other value
     * must be a PersistableBundle or the cast throws.
     */
    private fun bundle(vararg values: Pair<BundleKey<*>, Any>) = PersistableBundle().apply {
        for ((key, value) in values) when (value) {
            is String -> putString(key.key, value)
            is Int -> putInt(key.key, value)
            is Long -> putLong(key.key, value)
            is Boolean -> putBoolean(key.key, value)
            else -> putPersistableBundle(key.key, value as PersistableBundle)
        }
    }

    /**
     * Item i goes under the key "i"; the count entry is written only when count is true, so tests
     * can build lists without one.
     */
    private fun list(vararg items: PersistableBundle, count: Boolean = true) = PersistableBundle().apply {
        items.forEachIndexed { i, item -> putPersistableBundle("$i", item) }
        if (count) putInt(ListInfoKeys.count.key, items.size)
    }

    private fun acquirerStore(processor: String, id: String) =
            bundle(AcquirerStoreKeys.processor to processor, AcquirerStoreKeys.acquirerStoreId to id, AcquirerStoreKeys.shared to false)

    private fun store(acquirerStores: PersistableBundle) = bundle(
            StoreKeys.id to 7L, StoreKeys.merchantId to "M-1", StoreKeys.acquirerStores to acquirerStores,
            StoreKeys.name to "Shop", StoreKeys.address to "Ring 1", StoreKeys.postalCode to "1010",
            StoreKeys.city to "Wien", StoreKeys.country to "AT", StoreKeys.phoneNumber to "N/A")

    @Test
    fun parseStoreReadsTheStoreWithItsAcquirerStores() {
        val store = parseStore(store(list(acquirerStore("NETS", "S-1"), acquirerStore("ACME", "S-2"))), protocol, log)!!

        // The phone number "N/A" comes back as null, and demo, absent from the bundle, reads as
        // false.
        assertEquals(listOf(7L, "M-1", "Wien", null, false), listOf(store.id, store.merchantId, store.city, store.phoneNumber, store.demo))
        // Each acquirer store takes its processor and reference from its own bundle and its id
        // from the store's id 7, in list order.
        assertEquals(listOf("NETS:S-1:7", "ACME:S-2:7"), store.acquirerStores.map { "${it.processor}:${it.reference}:${it.id}" })
    }

    @Test
    fun parseStoreAndCurrenciesReadsTheStoreDataWithItsAcquirerEntriesAndSettings() {
        val options = bundle(ProcessorOptionsEntryKeys.options to bundle(ProcessorOptionsKeys.id to "o1", ProcessorOptionsKeys.name to "Fast"),
                ProcessorOptionsEntryKeys.priority to 5, ProcessorOptionsEntryKeys.supported to true)
        val entry = bundle(AcquirerEntryKeys.processor to "NETS", AcquirerEntryKeys.id to "T-1", AcquirerEntryKeys.terminalId to "ATID",
                AcquirerEntryKeys.acquirerStoreId to "S-1", AcquirerEntryKeys.enabled to true, AcquirerEntryKeys.options to list(options),
                AcquirerEntryKeys.limits to bundle(SettingsKeys.limitsSupported to true, SettingsKeys.limitsValue to 50000L))
        val storeData = bundle(StoreDataKeys.reference to "R-9", StoreDataKeys.version to "3", StoreDataKeys.state to 1,
                StoreDataKeys.active to true, StoreDataKeys.acquirers to list(entry))
        val store = parseStore(store(list(acquirerStore("NETS", "S-1"))), protocol, log)
        val euro = setOf(Currency.getInstance("EUR"))

        // A result, 0 here, comes back with the store data, and the currency set passed in comes
        // back as its supported currencies.
        val (data, result) = parseStoreAndCurrencies(bundle(TerminalKeys.terminalId to "T-0", TerminalKeys.storeData to storeData), protocol, store, euro, log)!!

        assertEquals(0, result)
        // A state of 1 in the bundle reads as StoreState.ACTIVE.
        assertEquals(listOf("R-9", "3", StoreState.ACTIVE, true, euro), listOf(data!!.reference, data.version, data.state, data.active, data.supportedCurrencies))
        val acquirer = data.acquirers.single()
        // The entry's id becomes terminalId and its terminalId becomes acquirerTerminalId, while
        // the processor name becomes a PaymentProcessors value.
        assertEquals(listOf(PaymentProcessors.NETS, "T-1", "ATID", "S-1", true), listOf(acquirer.processor, acquirer.terminalId, acquirer.acquirerTerminalId, acquirer.acquirerStoreId, acquirer.enabled))
        // An option marked supported reads as ClientCompatibility.FULL and keeps its priority of
        // 5.
        assertEquals(listOf("o1", 5, ClientCompatibility.FULL), acquirer.options.single().let { listOf(it.options.id, it.priority, it.compatibility) })
        // Limits given in the bundle are not marked inferred.
        assertEquals(listOf(true, 50000L, false), acquirer.limits!!.let { listOf(it.supported, it.limit, it.inferred) })
        // No transaction settings were given, yet the entry has them, with supported left null.
        assertNull(acquirer.transaction!!.supported)
    }

    @Test
    fun parseLocalizedStringsOrdersTheTextsByPriority() {
        fun text(locale: String, text: String, priority: Int) = bundle(TextKeys.locale to locale, TextKeys.text to text, TextKeys.priority to priority)
        val data = bundle(TextKeys.key to "thanks", TextKeys.shortText to "Thx", TextKeys.texts to list(text("en", "Thank you", 10), text("de", "Danke", 20)))

        val string = parseLocalizedStrings(data, protocol, log)!!

        // Texts come ordered by priority, highest first: German at 20 before English at 10.
        assertEquals(listOf(Locale.GERMAN, Locale.ENGLISH), string.texts.keys.toList())
        // A locale with no text of its own gets the highest-priority text.
        assertEquals("Danke", string.text(Locale.FRENCH))
        assertEquals("Thx", string.short)
    }

    @Test
    fun anOptionalSchemeIsReadFromItsIdAndIsNullWithoutOne() {
        val scheme = parseScheme(bundle(SchemeKeys.id to 2, SchemeKeys.name to "Mastercard"), protocol, log, optional = true)!!

        assertEquals(listOf(2, "Mastercard"), listOf(scheme.id, scheme.name))
        // Without an id, an optional scheme reads as null, and the next check shows no level 6
        // line was logged for it.
        assertNull(parseScheme(bundle(SchemeKeys.name to "Mastercard"), protocol, log, optional = true))
        assertFalse(lines.any { it.startsWith("6 ") })
    }

    @Test
    fun aListWithoutCountMapsTheItemsItHoldsWithoutListInfoAndAnEmptyOneGivesTheDefault() {
        val store = parseStore(store(list(acquirerStore("NETS", "S-1"), count = false)), protocol, null)!!
        val empty = parseStore(store(list(count = false)), protocol, null)!!

        // Without a count the items are still read, but the result is a plain list with no
        // MetaList info.
        assertFalse(store.acquirerStores is MetaList<*>)
        assertEquals(listOf("S-1"), store.acquirerStores.map { it.reference })
        // An empty list without a count gives one acquirer store with a null processor and
        // reference and shared true.
        assertEquals(listOf(null, null, true), empty.acquirerStores.single().let { listOf(it.processor, it.reference, it.shared) })
    }

    @Test
    fun aBrokenItemFailsTheListAtFullAndIsLeftOutAndCountedAtPartial() {
        val data = list(acquirerStore("NETS", "S-1"), bundle(AcquirerStoreKeys.processor to "NETS"))

        val full = try {
            parseAcquirerStores(data, protocol, 7, null)
            null
        } catch (e: BundleMappingException) {
            e
        }
        val partial = parseAcquirerStores(data, protocol, 7, log) as MetaList

        // The exception's path names the failing item by its index, the second item, which holds
        // only a processor.
        assertEquals("[1]", full!!.path)
        // Through parseStore with a null logger, the same broken list makes the whole store null
        // instead of throwing.
        assertNull(parseStore(store(data), protocol, null))
        assertEquals(listOf("S-1"), partial.map { it.reference })
        // The dropped item counts as one failure in the list's info.
        assertEquals(1, partial.info.failures)
        assertTrue(lines.any { it.startsWith("6 ") })
    }
}
