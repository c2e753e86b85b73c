/*
 * Checks the JSON a transaction writes and the output builder behind it. Each field appears once,
 * nested domain values are JSON objects rather than quoted strings, and text is escaped so the
 * result parses. The second test drives an output directly with a repeated name, a null value and
 * a nested output.
 */
package io.renbeza.client.domain

import io.renbeza.client.OutputTypes
import io.renbeza.client.meta.json.JsonOutput
import io.renbeza.client.toJson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.math.BigDecimal
import java.util.Date

class TransactionJsonTest {

    @Test
    fun transactionToJsonWritesEachFieldOnceWithNestedValuesAsObjects() {
        val scheme = Scheme(2, "MASTERCARD")
        val transaction = Transaction("t-1", TransactionType.PAYMENT, Amount.of(1250, "EUR"),
                tip = Tip(Amount.of(200, "EUR"), "anna \"A\""), surcharge = 50,
                dcc = Dcc(Amount.of(1399, "USD"), BigDecimal("1.1192")), scheme = scheme,
                aid = ApplicationId("A0000000041010", "Mastercard", scheme), created = Date(0))

        // JSONObject refuses a key given twice, and a nested value written as a string has no getJSONObject
        val json = JSONObject(transaction.toJson())

        // cardStored is written though the transaction was built without it, and it is read below
        // as false.
        assertEquals(setOf("id", "type", "amount", "tip", "surcharge", "dcc", "scheme", "aid", "cardStored", "created"), json.keySet())
        assertEquals("PAYMENT", json.getString("type"))
        assertEquals(1250, json.getJSONObject("amount").getLong("value"))
        assertEquals("EUR", json.getJSONObject("amount").getJSONObject("currency").getString("code"))
        // The quotes in the employee reference come back unchanged only if the writer escapes
        // them.
        assertEquals("anna \"A\"", json.getJSONObject("tip").getString("employeeReference"))
        assertEquals(50, json.getLong("surcharge"))
        assertEquals("USD", json.getJSONObject("dcc").getJSONObject("amount").getJSONObject("currency").getString("code"))
        assertEquals(2, json.getJSONObject("aid").getJSONObject("scheme").getInt("id"))
        // Date(0) is the epoch, written in UTC with milliseconds.
        assertEquals("1970-01-01T00:00:00.000Z", json.getJSONObject("created").getString("timeUtc"))
        assertFalse(json.getBoolean("cardStored"))
    }

    @Test
    fun outputWritesAFieldNameOnceAndNestedOutputsRaw() {
        val inner = JsonOutput()
        inner.field("x", 1)
        val outer = OutputTypes.JSON.newOutput()
        outer.field("a", "first")
        // The first value given for a name is kept and the later one dropped, as the expected
        // string shows.
        outer.field("a", "second")
        // A null value leaves its field out entirely.
        outer.field("none", null)
        outer.field("inner", inner)

        assertEquals("""{"a":"first","inner":{"x":1}}""", outer.build())
    }
}
